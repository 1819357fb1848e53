/*
 * Holds the app's server-side configuration: Appconfig is the parsed JSON, AppconfigStore keeps it
 * as Gson JSON in shared preferences, and AppconfigDownload fetches it conditionally with the
 * stored ETag. A download first checks connectivity, sends If-None-Match only when a stored
 * appconfig exists, and on success either keeps the stored one on 304 or parses and saves the new
 * body with its ETag. UrlProvider must be configured before it builds URLs; it reads the server
 * base from settings and falls back to a built-in default.
 */
package fi.selbenix.common.appconfig

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.tryCatch
import java.net.URL

class Appconfig(
    val richieAppId: String? = null,
    val serverName: String? = null,
    val editionsIssueListUrl: String? = null,
    val editionsIssueListUrlTemplate: String? = null,
    val editionsOrgs: List<String>? = null,
    val editionsIssueMetadataUrl: String? = null,
    val epaperAdPlacementMode: String? = null,
    val enableCrosswords: Boolean? = null,
    val key: String? = null,
    val iv: String? = null,
)

class AppconfigStore(private val preferences: SharedPreferences) {
    /**
     * Each read parses the stored JSON again and gives null when nothing is stored or it does not
     * parse; setting null clears the key.
     */
    var appconfig: Appconfig?
        get() = preferences.getString(KEY_APPCONFIG, null)?.let { tryCatch { Gson().fromJson(it, Appconfig::class.java) } }
        set(value) {
            preferences.edit().putString(KEY_APPCONFIG, value?.let { Gson().toJson(it) }).apply()
        }

    companion object {
        private const val KEY_APPCONFIG = "appconfig"
    }
}

/**
 * Downloads the appconfig into the store; the completion runs on the UI thread.
 */
class AppconfigDownload(
    private val url: URL,
    private val downloadFactory: UrlDownloadFactory,
    private val downloadQueue: IUrlDownloadQueue,
    private val appconfigStore: AppconfigStore,
    private val preferences: SharedPreferences,
    private val networkStateProvider: NetworkStateProvider,
) {
    fun download(completion: (Boolean) -> Unit) {
        if (!networkStateProvider.isInternetConnectionAvailable) {
            UiThreadExecutor.execute { completion(false) }
            return
        }
        // The etag is sent only while a stored appconfig can answer a 304.
        val etag = preferences.getString(KEY_ETAG, null)?.takeIf { appconfigStore.appconfig != null }
        val headers = etag?.let { mapOf("If-None-Match" to it) } ?: emptyMap()
        // In the completion, a 304 keeps the stored appconfig without reading the body, and a
        // successful response counts only if its body parses as an Appconfig.
        downloadQueue.enqueue(downloadFactory.makeDownload(url, headers)) { download, success, error ->
            val stored = success && (download.httpStatusCode == 304 || store(download.downloadedBytes, download.responseHeaders["ETag"]))
            if (!stored) Log.warn("appconfig download failed, status ${download.httpStatusCode}", error)
            UiThreadExecutor.execute { completion(stored) }
        }
    }

    private fun store(bytes: ByteArray, etag: String?): Boolean {
        val appconfig = tryCatch { Gson().fromJson(String(bytes), Appconfig::class.java) } ?: return false
        appconfigStore.appconfig = appconfig
        // The new ETag replaces the old one even when the response had none, which clears it.
        preferences.edit().putString(KEY_ETAG, etag).apply()
        return true
    }

    companion object {
        private const val KEY_ETAG = "appconfig.etag"
    }
}

object UrlProvider {
    /**
     * Both are lateinit, so calling getAppconfigUrl or getSlotAdsUrl before configure throws.
     */
    private lateinit var serverUrl: String
    private lateinit var appId: String

    fun configure(context: Context, appId: String) {
        this.appId = appId
        serverUrl = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString("serverUrl", null) ?: DEFAULT_SERVER_URL
    }

    fun getAppconfigUrl(): URL = URL("$serverUrl/appdata/$appId/appconfig.json")

    fun getSlotAdsUrl(richieAppId: String): URL = URL("$serverUrl/ads/$richieAppId/slotads.js")

    private const val DEFAULT_SERVER_URL = "http://localhost:8089"
}
