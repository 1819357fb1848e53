/*
 * Checks each error that the cover provider reports through its callback, plus scaling of a
 * fetched and then cached cover. The cover helper requests a bitmap fitted into a bounding box,
 * optionally cancels at once, idles the looper until the callback fires, and returns the bitmap's
 * size with the error. The cases share one test in a fixed order: going offline holds for the rest
 * of it, and the offline case needs the weekly cover already cached.
 */
package fi.selbenix.editions

import android.content.Context
import android.net.ConnectivityManager
import com.zalvetix.mobile.epaper.richie.NORTH_DAILY_14
import com.zalvetix.mobile.epaper.richie.NORTH_DAILY_15
import com.zalvetix.mobile.epaper.richie.NORTH_WEEKLY_13
import com.zalvetix.mobile.epaper.richie.feedManager
import com.zalvetix.mobile.epaper.richie.waitUntil
import fi.selbenix.common.IntSize
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/**
 * Its own class: the screen's rows fill the cover cache that these cases need empty.
 */
@RunWith(RobolectricTestRunner::class)
class CoverErrorsTest {
    private fun goOffline() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
    }

    private fun cover(id: String, box: IntSize, cancel: Boolean = false): Pair<IntSize?, CoverError?> {
        var result: Pair<IntSize?, CoverError?>? = null
        val cancelable = feedManager().editionsInstance.editionCoverProvider
            .coverBitmapForEdition(UUID.fromString(id), box) { bitmap, error -> result = Pair(bitmap?.let { IntSize(it.width, it.height) }, error) }
        // Cancelling right after the request, before the looper has run, makes the callback report
        // CANCELED.
        if (cancel) cancelable.cancel()
        waitUntil { result != null }
        return result!!
    }

    @Test
    fun coverRequestsReportTheirErrors() {
        StandInServer.start()
        assertEquals(Pair(null, CoverError.EDITION_NOT_FOUND), cover(UUID.randomUUID().toString(), IntSize(60, 80)))
        assertEquals(Pair(null, CoverError.INVALID_BOUNDING_BOX), cover(NORTH_DAILY_15, IntSize(0, 0)))
        assertEquals(Pair(null, CoverError.CANCELED), cover(NORTH_DAILY_15, IntSize(60, 80), cancel = true))
        // The image server's 60x80 cover is cached and, like the cached one, scaled to fit
        assertEquals(Pair(IntSize(30, 40), null), cover(NORTH_WEEKLY_13, IntSize(30, 50)))
        goOffline()
        assertEquals(Pair(IntSize(30, 40), null), cover(NORTH_WEEKLY_13, IntSize(30, 50)))
        // This edition's cover was never fetched, so while offline there is nothing to fall back
        // on.
        assertEquals(Pair(null, CoverError.NO_CACHED_COVER), cover(NORTH_DAILY_14, IntSize(60, 80)))
    }
}
