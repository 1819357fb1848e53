/*
 * Fetches HTTP resources into memory: URLDownload performs one blocking request and keeps its
 * status, case-insensitive headers and whole body, while URLDownloadQueue creates downloads and
 * runs each one on a pool thread, calling the completion on that same thread. Cancelling only sets
 * a flag, checked before connecting and before each read, so a running download stops at its next
 * buffer.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * One HTTP request whose whole body is kept in memory.
 */
class URLDownload(
    val url: URL,
    val headers: Map<String, String> = emptyMap(),
) : Cancelable {
    @Volatile
    override var isCanceled: Boolean = false
        private set
    var httpStatusCode: Int = 0
        private set
    var downloadedBytes: ByteArray = ByteArray(0)
        private set
    /**
     * Stays -1 when the server sends no Content-Length, so progress listeners must handle an
     * unknown total.
     */
    var expectedTotalContentLength: Long = -1
        private set
    var receivedResponseLength: Long = 0
        private set
    var responseHeaders: Map<String, String> = emptyMap()
        private set
    var progressListener: ((received: Long, total: Long) -> Unit)? = null

    override fun cancel() {
        isCanceled = true
    }

    /**
     * Blocking; true when the server answered 2xx or 304 and the download was not canceled.
     */
    fun perform(): Boolean {
        if (isCanceled) return false
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            httpStatusCode = connection.responseCode
            // Header names are case-insensitive.
            responseHeaders = connection.headerFields.filterKeys { it != null }
                .mapValuesTo(java.util.TreeMap(String.CASE_INSENSITIVE_ORDER)) { it.value.firstOrNull() ?: "" }
            expectedTotalContentLength = connection.contentLengthLong
            // Bodies of 4xx and 5xx responses come from the error stream, which may be null; the
            // body is then empty.
            val stream = if (httpStatusCode >= 400) connection.errorStream else connection.inputStream
            val out = ByteArrayOutputStream()
            stream?.use { input ->
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    // A cancel during reading ends in an IOException, which the queue hands to the
                    // completion as a failure with that error.
                    if (isCanceled) throw IOException("canceled")
                    val read = input.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    receivedResponseLength += read
                    progressListener?.invoke(receivedResponseLength, expectedTotalContentLength)
                }
            }
            downloadedBytes = out.toByteArray()
            // Checked again after reading, so a cancel after the last chunk still fails; e.g. 200
            // or 304 succeed, while 404 fails even with a body.
            return !isCanceled && (httpStatusCode in 200..299 || httpStatusCode == 304)
        } finally {
            connection.disconnect()
        }
    }
}

/**
 * The networking that the editions library shares: makes downloads and runs them on its own
 * threads.
 */
class URLDownloadQueue : UrlDownloadFactory, IUrlDownloadQueue {
    /**
     * Four threads, both core and maximum, with an unbounded queue, so extra downloads wait in
     * order; idle threads end after 30 seconds.
     */
    private val executor: ThreadPoolExecutor =
        ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS, LinkedBlockingQueue()).apply { allowCoreThreadTimeOut(true) }

    override fun makeDownload(url: URL, headers: Map<String, String>): URLDownload = URLDownload(url, headers)

    override fun enqueue(download: URLDownload, completion: (URLDownload, Boolean, Exception?) -> Unit) {
        executor.execute {
            try {
                val success = download.perform()
                completion(download, success, null)
            } catch (e: Exception) {
                // Exceptions from perform, cancellation among them, reach the completion as a
                // failure with that exception.
                completion(download, false, e)
            }
        }
    }

    /**
     * The order matters because the executor throws IllegalArgumentException when the core size
     * would exceed the maximum; e.g. going from 4 to 8 raises the maximum first, and going from 4
     * to 2 lowers the core first.
     */
    override fun setMaxConcurrentDownloads(count: Int) {
        // The maximum goes first when growing, the core size first when shrinking.
        if (count > executor.maximumPoolSize) {
            executor.maximumPoolSize = count
            executor.corePoolSize = count
        } else {
            executor.corePoolSize = count
            executor.maximumPoolSize = count
        }
    }
}
