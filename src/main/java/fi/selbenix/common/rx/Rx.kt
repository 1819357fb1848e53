/*
 * Kotlin helpers over the bundled Rx types, a scheduler that runs work on the UI thread, and a
 * factory that wraps a queued download in a Single.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.schedulers.Schedulers
import java.io.IOException
import java.net.URL

/**
 * Unlike subscribe, this takes onError first, and both callbacks default to doing nothing.
 */
fun <T : Any> Single<T>.subscribeBy(onError: (Throwable) -> Unit = {}, onSuccess: (T) -> Unit = {}): Disposable =
    subscribe({ onSuccess(it) }, { onError(it) })

/**
 * Attaches to the same run as [error]; the single should be hot.
 */
fun <T : Any> Single<T>.success(onSuccess: (T) -> Unit): Single<T> {
    // Each call subscribes on its own and ignores errors, so on a cold single, success and error
    // would each start a separate run of the source.
    subscribe({ onSuccess(it) }, {})
    return this
}

fun <T : Any> Single<T>.error(onError: (Throwable) -> Unit): Single<T> {
    subscribe({}, { onError(it) })
    return this
}

object UiScheduler {
    val scheduler: Scheduler = Schedulers.from(UiThreadExecutor)
}

class URLDownloadRequest(val url: URL) {
    class Response(val bytes: ByteArray, val httpStatusCode: Int)
}

class URLSingleFactory private constructor(private val downloadQueue: IUrlDownloadQueue) {
    /**
     * Downloads into memory; a failed or canceled download is an error. Disposing cancels it.
     */
    fun makeMemorySingle(request: URLDownloadRequest): Single<URLDownloadRequest.Response> {
        return Single.create { emitter ->
            val download = fi.selbenix.common.urldownload.URLDownload(request.url)
            // Registered before enqueueing, so disposing sets the cancel flag even while the
            // download still waits in the queue.
            emitter.setCancellable { download.cancel() }
            downloadQueue.enqueue(download) { finished, success, error ->
                if (success) {
                    emitter.onSuccess(URLDownloadRequest.Response(finished.downloadedBytes, finished.httpStatusCode))
                } else {
                    // A failure that carries no exception becomes an IOException naming the URL
                    // and the status code.
                    emitter.tryOnError(error ?: IOException("download of ${request.url} failed: ${finished.httpStatusCode}"))
                }
            }
        }
    }

    companion object {
        fun make(downloadQueue: IUrlDownloadQueue): URLSingleFactory = URLSingleFactory(downloadQueue)
    }
}
