/*
 * Exercises the Editions object under Robolectric against a local HTTP server, driving it through
 * initialize and then updateFeed and reading back the saved issue list, sync timestamp and ETag
 * from legacyPreferences. Editions reports results through callbacks, so every call goes through
 * await, which blocks the test thread until the callback has delivered a value. syncedEditions
 * holds the required order: initialize must report true before updateFeed is called. The
 * preferences persist between steps of a test, so a test removes or seeds an entry before a call
 * to observe what that call writes.
 */
package fi.selbenix.editions

import android.content.Context
import com.sun.net.httpserver.HttpServer
import com.zalvetix.mobile.epaper.richie.waitUntil
import fi.selbenix.common.StorageOption
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.util.DataStorage
import java.net.InetSocketAddress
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
    /**
     * A TokenProvider that answers every request at once with a null token and reports hasToken
     * false, so the syncs in these tests run without a token.
     */
    private val noToken = object : TokenProvider {
        override fun token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger, completion: (String?) -> Unit) = completion(null)
        override val hasToken = false
    }

    /**
     * Bridges a callback API to a return value: the callback stores its argument in result, and
     * waitUntil polls until result is no longer the NONE sentinel. A sentinel is used instead of
     * null so that a callback that delivers null still ends the wait.
     */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        var result: Any? = NONE
        call { result = it }
        waitUntil { result !== NONE }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /**
     * Sentinel for "no answer yet". It is compared by identity (!==), so no real result can be
     * mistaken for it.
     */
    private object NONE

    /**
     * Returns an Editions that has completed both steps in order, asserting that each one reported
     * true.
     */
    private fun syncedEditions(appId: String): Editions {
        val editions = Editions(appId, noToken, null, RuntimeEnvironment.getApplication())
        assertTrue(await<Boolean> { editions.initialize(it) })
        assertTrue(await<Boolean> { editions.updateFeed(it) })
        return editions
    }

    /**
     * After the first sync, the list holds 5 editions and both a positive lastSyncTimestamp and an
     * ETag are stored.
     */
    @Test
    fun anonymousSyncSavesTheListAndKeepsItOnNotModified() {
        StandInServer.start()
        val app = RuntimeEnvironment.getApplication()
        val editions = syncedEditions("epaper-anon")
        assertEquals(5, await<Array<UUID>> { editions.editionProvider.allEditions(it) }.size)
        val preferences = AndroidVersionUtils.legacyPreferences(app)
        assertTrue(preferences.getLong("LibrarySync.lastSyncTimestamp", 0) > 0)
        assertNotNull(preferences.getString("IssuesEtagStore.etag", null))

        // The second sync is answered 304 with no body, and counts as a sync
        preferences.edit().remove("LibrarySync.lastSyncTimestamp").commit()
        assertTrue(await<Boolean> { editions.updateFeed(it) })
        // The timestamp was removed just before this sync, so seeing a positive value again shows
        // that a 304 reply still records a sync, and the list keeps its 5 editions.
        waitUntil { preferences.getLong("LibrarySync.lastSyncTimestamp", 0) > 0 }
        assertEquals(5, await<Array<UUID>> { editions.editionProvider.allEditions(it) }.size)
    }

    @Test
    fun unreadableIssuesFileIsFetchedAgainOnTheNextUpdate() {
        StandInServer.start()
        val first = syncedEditions("epaper-app")
        val count = await<Array<UUID>> { first.editionProvider.allEditions(it) }.size
        // Overwrites the saved issues JSON with text that cannot be parsed, before a second
        // Editions for the same app syncs.
        DataStorage.issuesJsonFile(RuntimeEnvironment.getApplication(), StorageOption.INTERNAL)!!.writeText("not json")

        val editions = syncedEditions("epaper-app")
        // Guards against both counts being 0, which would let the equality below pass without
        // proving a refetch.
        assertTrue(count > 0)
        assertEquals(count, await<Array<UUID>> { editions.editionProvider.allEditions(it) }.size)
    }

    @Test
    fun initializeAnswersFalseWithoutAnAppconfigAndALaterCallTriesAgain() {
        // With the server down, appconfig cannot be fetched. The same instance then answers true
        // once the server is back, so the earlier false is not kept.
        StandInServer.stop()
        val editions = Editions("epaper-app", noToken, null, RuntimeEnvironment.getApplication())
        assertEquals(false, await<Boolean> { editions.initialize(it) })
        StandInServer.start()
        assertEquals(true, await<Boolean> { editions.initialize(it) })
    }

    @Test
    fun emptyListThatIsNotNotModifiedClearsTheEtag() {
        // Port 0 lets the OS pick a free port, and base is built from the port actually bound.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        // Only appconfig.json gets a body, which points serverName and editionsIssueListUrl back
        // at this server. Every other path, including the list, answers 200 with an empty body.
        server.createContext("/") { exchange ->
            val body = if (exchange.requestURI.path.endsWith("appconfig.json")) {
                """{"richieAppId":"ads","serverName":"$base/dist","editionsIssueListUrl":"$base/list"}"""
            } else ""
            // In HttpServer a length of -1 means no response body. A length of 0 would mean a
            // chunked body of any length instead.
            exchange.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        val app = RuntimeEnvironment.getApplication()
        // Stores this server's base URL in the settings entry serverUrl before the Editions is
        // created.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("serverUrl", base).commit()
        val preferences = AndroidVersionUtils.legacyPreferences(app)
        // Seeds a stale ETag, so the assertion below can see it removed.
        preferences.edit().putString("IssuesEtagStore.etag", "\"old\"").commit()
        val editions = Editions("empty", noToken, null, app)
        assertTrue(await<Boolean> { editions.initialize(it) })
        assertTrue(await<Boolean> { editions.updateFeed(it) })
        // An empty 200 reply to the list request leaves no ETag stored.
        assertEquals(null, preferences.getString("IssuesEtagStore.etag", null))
        server.stop(0)
    }
}
