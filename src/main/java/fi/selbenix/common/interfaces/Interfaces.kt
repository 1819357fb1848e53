/*
 * Contracts for downloads: a factory builds a URLDownload from a URL and headers, and a queue runs
 * it and reports success and any error to a completion.
 */
package fi.selbenix.common.interfaces

import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

interface Cancelable {
    fun cancel()

    val isCanceled: Boolean
}

interface UrlDownloadFactory {
    fun makeDownload(url: URL, headers: Map<String, String> = emptyMap()): URLDownload
}

interface IUrlDownloadQueue {
    /**
     * The completion runs on a background thread.
     */
    fun enqueue(download: URLDownload, completion: (download: URLDownload, success: Boolean, error: Exception?) -> Unit)

    fun setMaxConcurrentDownloads(count: Int)
}
