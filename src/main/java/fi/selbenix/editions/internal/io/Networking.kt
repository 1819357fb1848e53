/*
 * Holds networking set up at configuration: the queue for app data, the server name from which
 * package and entitlements URLs are built, and a helper for conditional fetches of the issue list.
 */
package fi.selbenix.editions.internal.io

import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.editions.internal.model.IssuesEtagStore
import java.net.URL

internal enum class AppdataNetworkingHolder {
    INSTANCE;

    /**
     * Reading it before configure throws.
     */
    lateinit var appdataNetworking: URLDownloadQueue
        private set

    fun configure(appdataNetworking: URLDownloadQueue) {
        this.appdataNetworking = appdataNetworking
    }
}

internal object DistUrlProvider {
    private var serverName: String? = null

    fun configure(serverName: String) {
        this.serverName = serverName
    }

    fun packageUrl(uuid: java.util.UUID, maxZoomFactor: Float): URL? =
        serverName?.let { URL("$it/packages/$uuid?maxZoomFactor=$maxZoomFactor") }

    fun entitlementsUrl(): URL? = serverName?.let { URL("$it/entitlements") }
}

internal class DistributionServiceHelper(
    private val networking: URLDownloadQueue,
    private val issuesEtagStore: IssuesEtagStore,
    private val headers: Map<String, String>,
    private val issueListUrl: String,
) {
    interface DistributionServiceCallback {
        fun onRequestFinished(download: URLDownload, success: Boolean, e: Exception?)
    }

    /**
     * Asks for the whole issue list with the stored etag; a new etag is stored with a 200 body.
     */
    fun performGetIssuesAnonymousRequest(callback: DistributionServiceCallback): URLDownload {
        val etag = issuesEtagStore.etag
        val requestHeaders = if (etag != null) headers + ("If-None-Match" to etag) else headers
        // LibrarySync syncs only once the list URL is known.
        val download = networking.makeDownload(URL(issueListUrl), requestHeaders)
        networking.enqueue(download) { finished, success, error ->
            if (success && finished.httpStatusCode == 200 && finished.downloadedBytes.isNotEmpty()) {
                finished.responseHeaders["ETag"]?.let { issuesEtagStore.etag = it }
            }
            callback.onRequestFinished(finished, success, error)
        }
        // Returned already enqueued; the result arrives through the callback.
        return download
    }
}
