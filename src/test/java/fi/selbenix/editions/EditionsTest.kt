package fi.selbenix.editions

import com.zalvetix.mobile.epaper.richie.waitUntil
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.utils.AndroidVersionUtils
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class EditionsTest {
    private val noToken = object : TokenProvider {
        override fun token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger, completion: (String?) -> Unit) = completion(null)
        override val hasToken = false
    }

    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        var result: Any? = NONE
        call { result = it }
        waitUntil { result !== NONE }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    private object NONE

    @Test
    fun anonymousSyncSavesTheListAndKeepsItOnNotModified() {
        StandInServer.start()
        val app = RuntimeEnvironment.getApplication()
        val editions = Editions("epaper-anon", noToken, null, app)
        assertTrue(await<Boolean> { editions.initialize(it) })
        assertTrue(await<Boolean> { editions.updateFeed(it) })
        assertEquals(5, await<Array<UUID>> { editions.editionProvider.allEditions(it) }.size)
        val preferences = AndroidVersionUtils.legacyPreferences(app)
        assertTrue(preferences.getLong("LibrarySync.lastSyncTimestamp", 0) > 0)
        assertNotNull(preferences.getString("IssuesEtagStore.etag", null))

        // The second sync is answered 304 with no body
        assertTrue(await<Boolean> { editions.updateFeed(it) })
        assertEquals(5, await<Array<UUID>> { editions.editionProvider.allEditions(it) }.size)
    }

    @Test
    fun initializeAnswersFalseWithoutAnAppconfigAndALaterCallTriesAgain() {
        StandInServer.stop()
        val editions = Editions("epaper-app", noToken, null, RuntimeEnvironment.getApplication())
        assertEquals(false, await<Boolean> { editions.initialize(it) })
        StandInServer.start()
        assertEquals(true, await<Boolean> { editions.initialize(it) })
    }
}
