/*
 * Tests PicassoCronetDownloader against a local HTTP server, created for each test instance and
 * stopped in tearDown. The downloader has to be created off the main thread, so createDownloader
 * runs create on a one-thread executor and blocks for the result. Cache use is detected through a
 * default ResponseCache that only records being consulted. The tests then vary the policy flags
 * and the simulated connectivity.
 */
package fi.selbenix.common

import android.net.ConnectivityManager
import android.net.Uri
import com.squareup.picasso.Downloader
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.networking.NetworkStateProvider
import java.io.File
import java.net.CacheRequest
import java.net.CacheResponse
import java.net.InetSocketAddress
import java.net.ResponseCache
import java.net.URI
import java.net.URLConnection
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PicassoCronetDownloaderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val NO_CACHE = 1 // Picasso's NetworkPolicy flags, whose values are not public
    private val OFFLINE = 4
    private val image = byteArrayOf(-119, 80, 78, 71)
    /**
     * Port 0 takes a free port, so cover is built from the bound address. The handler sends
     * exactly the image bytes with a matching length.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/cover.png") { it.sendResponseHeaders(200, image.size.toLong()); it.responseBody.use { b -> b.write(image) } }
        start()
    }
    private val cover = Uri.parse("http://127.0.0.1:${server.address.port}/cover.png")

    @After
    fun tearDown() {
        server.stop(0)
        // Clearing the default ResponseCache keeps one test's recording cache from reaching the
        // next.
        ResponseCache.setDefault(null)
    }

    private fun createDownloader() = Executors.newSingleThreadExecutor().submit(Callable {
        PicassoCronetDownloader.create(context, NetworkStateProvider(context))
    }).get()

    @Test
    fun createdDownloaderLoadsImageBytesAndThrowsResponseExceptionForAMissingImage() {
        val downloader = createDownloader()
        // Creating the downloader is expected to set up its disk cache folder under cacheDir.
        assertTrue(File(context.cacheDir, "picasso-cache-2").isDirectory)
        assertArrayEquals(image, downloader.load(cover, 0).inputStream.readBytes())
        val e = assertThrows(Downloader.ResponseException::class.java) {
            downloader.load(cover.buildUpon().path("/missing.png").build(), 0)
        }
        // The server's 404 for an unhandled path appears at the start of the exception message.
        assertTrue(e.message!!.startsWith("404"))
    }

    @Test
    fun cacheIsUsedOfflineOrWhenThePolicyAllowsItButNotForNoCacheOnline() {
        // The connection consults the default ResponseCache only when its caches are on.
        var consulted = false
        ResponseCache.setDefault(object : ResponseCache() {
            // Every lookup is a miss, so requests still reach the server, and the only effect is
            // setting the flag.
            override fun get(uri: URI, method: String, headers: Map<String, List<String>>): CacheResponse? = null.also { consulted = true }
            override fun put(uri: URI, connection: URLConnection): CacheRequest? = null
        })
        val downloader = createDownloader()
        // Resets the flag, loads and closes the stream, and reports whether the cache was asked
        // during that one load.
        fun usesCache(policy: Int): Boolean {
            consulted = false
            downloader.load(cover, policy).inputStream.close()
            return consulted
        }
        // While online, policy 0 and OFFLINE consult the cache, and NO_CACHE skips it.
        assertTrue(usesCache(0))
        assertFalse(usesCache(NO_CACHE))
        assertTrue(usesCache(OFFLINE))
        // With no active network, even NO_CACHE is expected to consult the cache.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertTrue(usesCache(NO_CACHE))
    }

    @Test
    fun createRefusesTheMainThread() {
        // Robolectric runs the test on its main thread, so calling create directly must throw
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { PicassoCronetDownloader.create(context, NetworkStateProvider(context)) }
    }

    @Test
    fun deleteLegacyPicassoCacheRemovesOnlyTheOldFolder() {
        val legacy = File(context.cacheDir, "picasso-cache").apply { mkdirs() }
        File(legacy, "entry").writeText("old")
        val current = File(context.cacheDir, "picasso-cache-2").apply { mkdirs() }
        // The old picasso-cache folder is deleted along with its contents, while picasso-cache-2
        // stays.
        PicassoCronetDownloader.deleteLegacyPicassoCache(context)
        assertFalse(legacy.exists())
        assertTrue(current.isDirectory)
    }
}
