/*
 * Checks that RichieEditionsDataProvider.updateDownloadedEditionsList trims the downloaded
 * editions to a limit, removing older ones while keeping the edition passed as the latest, and
 * that a null limit removes nothing. The downloaded lambda reads the current set of downloaded
 * edition ids as strings on each call, so waitUntil can poll it while deletions complete.
 */
package se.obnetor.frt.integration

import com.zalvetix.mobile.epaper.richie.NORTH_DAILY_14
import com.zalvetix.mobile.epaper.richie.NORTH_DAILY_15
import com.zalvetix.mobile.epaper.richie.SOUTH_DAILY_14
import com.zalvetix.mobile.epaper.richie.download
import com.zalvetix.mobile.epaper.richie.feedManager
import com.zalvetix.mobile.epaper.richie.waitUntil
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.obnetor.frt.config.RichieEditionsConfig
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class RichieEditionsDataProviderTest {
    @Test
    fun downloadsPastTheLimitAreDeletedOldestFirstKeepingTheLatest() {
        StandInServer.start()
        val manager = feedManager()
        val config = RichieEditionsConfig("downloaded", listOf("north-daily", "south-daily"), emptyList())
        val downloaded = { manager.editionsInstance.downloadedEditionsProvider.downloadedEditions().map { it.toString() }.toSet() }

        // With a limit of 1 a second download deletes the first
        download(manager, NORTH_DAILY_15, NORTH_DAILY_14)
        // With a limit of 1 and NORTH_DAILY_14 as the latest, NORTH_DAILY_15 is the one removed.
        RichieEditionsDataProvider().updateDownloadedEditionsList(manager, config, 1, UUID.fromString(NORTH_DAILY_14))
        waitUntil { downloaded() == setOf(NORTH_DAILY_14) }

        // The latest download sorts last here: it stays and takes one of the two places
        download(manager, NORTH_DAILY_15, SOUTH_DAILY_14)
        RichieEditionsDataProvider().updateDownloadedEditionsList(manager, config, 2, UUID.fromString(SOUTH_DAILY_14))
        // At this point three editions are downloaded: NORTH_DAILY_14 from before, plus
        // NORTH_DAILY_15 and SOUTH_DAILY_14. A limit of 2 drops NORTH_DAILY_14.
        waitUntil { downloaded() == setOf(NORTH_DAILY_15, SOUTH_DAILY_14) }

        // No limit keeps them all
        RichieEditionsDataProvider().updateDownloadedEditionsList(manager, config, null, UUID.fromString(SOUTH_DAILY_14))
        // Checked at once, without waitUntil, because the set must stay as it was.
        assertEquals(setOf(NORTH_DAILY_15, SOUTH_DAILY_14), downloaded())
    }
}
