/*
 * Fetches images for Picasso over HTTP connections opened from a Cronet engine, letting cached
 * responses be used when the device is offline or the request policy allows it. load connects,
 * turns any status of 300 or above into a Picasso response exception after disconnecting, and
 * otherwise hands back the body stream with its declared length. The companion builds the engine
 * with an on-disk cache off the main thread, and can delete an older cache directory.
 */
package fi.selbenix.common

import android.content.Context
import android.net.Uri
import com.squareup.picasso.Downloader
import com.squareup.picasso.NetworkPolicy
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.CronetFactory
import java.net.HttpURLConnection
import java.net.URL
import org.chromium.net.CronetEngine

/**
 * [Downloader] which uses Cronet to load images for Picasso
 */
public class PicassoCronetDownloader(
    private val cronetEngine: CronetEngine,
    private val networkStateProvider: NetworkStateProvider
) : Downloader {
    override fun load(uri: Uri?, networkPolicy: Int): Downloader.Response {

        val connection = cronetEngine.openConnection(URL(uri?.toString())) as HttpURLConnection
        connection.useCaches = useCaches(networkPolicy)
        connection.connect()
        val responseCode = connection.responseCode
        val responseMessage = connection.responseMessage
        // Redirects also land here, since every status from 300 upward fails; a 404 throws with a
        // message such as "404 Not Found" and carries code 404.
        if (responseCode >= 300) {
            connection.disconnect()
            throw Downloader.ResponseException(responseCode.toString() + " " + responseMessage,
                networkPolicy, responseCode)
        }

        // The false flag reports the body as not loaded from cache, and a missing content-length
        // header gives a length of 0.
        return Downloader.Response(connection.inputStream, false,
            tryCatch { connection.getHeaderField("content-length")?.toLong() } ?: 0)
    }

    /**
     * Caches are used when offline, when the policy is 0, or when it has the offline flag; the
     * no-cache and no-store flags turn them off.
     */
    private fun useCaches(networkPolicy: Int): Boolean {
        // Whenever the device is not connected to the internet, always use the cache.
        return !networkStateProvider.isInternetConnectionAvailable ||
                networkPolicy == 0 ||
                NetworkPolicy.isOfflineOnly(networkPolicy)
    }

    override fun shutdown() {
        tryCatch { cronetEngine.shutdown() }
    }

    public companion object {

        /**
         * Must not be called on the main thread.
         */
        public fun create(context: Context,
                          networkStateProvider: NetworkStateProvider,
                          cacheDirName: String = "picasso-cache-2"): PicassoCronetDownloader {
            Assertions.assertNotMainThread()

            val cacheDir = cacheDir(context, cacheDirName)
            // The size limit is derived from the chosen directory before the engine is built with
            // it.
            val cacheSize = calculateDiskCacheSize(cacheDir)
            val cacheConfig = CronetFactory.CacheConfig(cacheDir, cacheSize)
            return create(networkStateProvider, CronetFactory.create(context, false, cacheConfig))
        }

        public fun deleteLegacyPicassoCache(context: Context) {
            val legacyDir = legacyCacheDir(context)
            if (legacyDir.exists()) {
                Helpers.deleteDirectory(legacyDir)
            }
        }

        public fun create(networkStateProvider: NetworkStateProvider,
                          cronetEngine: CronetEngine): PicassoCronetDownloader {
            return PicassoCronetDownloader(cronetEngine, networkStateProvider)
        }
    }
}
