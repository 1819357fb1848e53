/*
 * Runs one DownloadTask per edition: free editions go straight to fetching, others first ask
 * DistEntitlementsInitializer. The fetch gets a token, builds the package URL and enqueues it with
 * progress reporting; on finish the package is decrypted and saved, then the listener and event
 * listener hear of it on the UI thread. The downloads map holds each edition while its task runs,
 * and every end (cancel, failure, no entitlements, success) removes it. configure must run first,
 * since download reads the catalog it sets and the task reads its other fields.
 */
package fi.selbenix.editions.internal.service

import android.content.ContentValues
import android.content.Context
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.DownloadProgressListener
import fi.selbenix.editions.internal.catalog.Issue
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.entitlements.DistEntitlementsInitializer
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder
import fi.selbenix.editions.internal.io.DistUrlProvider
import fi.selbenix.editions.internal.util.DataStorage
import java.io.IOException
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Downloads an edition's package from the distribution server into the edition's folder.
 */
internal object IssueDownloader {
    /**
     * Read at each download, so changes apply to later ones; the key and IV are Base64 strings.
     */
    interface ConfigProvider {
        fun issueMaxZoomFactor(): Float
        fun dataEncryptionKey(): String?
        fun dataEncryptionIv(): String?
        fun isDebug(): Boolean
        fun isPreview(): Boolean
    }

    interface EventListener {
        fun onDownloadBegan(issueValues: ContentValues)
        fun onDownloadedIssueIsReadyToRead(issueValues: ContentValues)
        fun onDownloadCompleted(issueValues: ContentValues, downloadDurationMs: Long)
        fun onDownloadFailed(issueValues: ContentValues)
        fun onDownloadCancelled(issueValues: ContentValues)
        fun onDownloadResumed(issueValues: ContentValues)
        fun onProcessingStopped(issueValues: ContentValues)
        fun onProcessingResumed(issueValues: ContentValues)
        fun onProcessingCompleted(issueValues: ContentValues)
    }

    private lateinit var context: Context
    private var storage: StorageOption? = null
    private var issueCatalog: IssueCatalog? = null
    private lateinit var configProvider: ConfigProvider
    private lateinit var eventListener: EventListener
    private lateinit var errorReporter: (String, Throwable?) -> Unit
    private lateinit var onIssueDownloaded: () -> Unit
    /**
     * This entry is what makes a second download of the same edition return null.
     */
    private val downloads = ConcurrentHashMap<UUID, Cancelable>()

    fun configure(
        context: Context,
        storage: StorageOption,
        issueCatalog: IssueCatalog,
        configProvider: ConfigProvider,
        eventListener: EventListener,
        errorReporter: (String, Throwable?) -> Unit,
        onIssueDownloaded: () -> Unit,
    ) {
        this.context = context
        this.storage = storage
        this.issueCatalog = issueCatalog
        this.configProvider = configProvider
        this.eventListener = eventListener
        this.errorReporter = errorReporter
        this.onIssueDownloaded = onIssueDownloaded
    }

    /**
     * Null when not configured yet, the edition is unknown, or it is already downloading. The
     * listener is called on the UI thread.
     */
    fun download(editionId: UUID, listener: DownloadProgressListener): Cancelable? {
        val issue = issueCatalog?.issue(editionId) ?: return null
        if (downloads.containsKey(editionId)) return null
        val task = DownloadTask(issue, listener)
        // Put in the map before start, so a failure during start removes it instead of leaving a
        // stale entry.
        downloads[editionId] = task
        task.start()
        return task
    }

    private class DownloadTask(private val issue: Issue, private val listener: DownloadProgressListener) : Cancelable {
        /**
         * Volatile since cancel, network callbacks and UI-thread blocks read and write it on
         * different threads.
         */
        @Volatile
        override var isCanceled = false
            private set
        private var download: URLDownload? = null
        private val values = ContentValues().apply { put("uuid", issue.uuid.toString()) }
        /**
         * Taken when the task is made, so the reported duration includes the entitlement check and
         * the token fetch.
         */
        private val startTime = System.currentTimeMillis()

        /**
         * A repeated cancel does nothing; only the event listener hears of a cancel, not the
         * progress listener.
         */
        override fun cancel() {
            if (isCanceled) return
            isCanceled = true
            download?.cancel()
            downloads.remove(issue.uuid)
            eventListener.onDownloadCancelled(values)
        }

        fun start() {
            listener.editionWillStartDownload(issue.uuid)
            eventListener.onDownloadBegan(values)
            if (issue.isFree) {
                fetch()
            } else {
                DistEntitlementsInitializer.isEntitled(issue.productTag) { entitled ->
                    if (isCanceled) return@isEntitled
                    if (entitled) fetch() else failWithNoEntitlements()
                }
            }
        }

        private fun fetch() {
            DistEntitlementsInitializer.tokenProvider.token { token ->
                if (isCanceled) return@token
                // Read per download, so a later setConfiguration applies to later downloads.
                val url = DistUrlProvider.packageUrl(issue.uuid, configProvider.issueMaxZoomFactor())
                // Null while DistUrlProvider has no server name.
                if (url == null) {
                    fail(IOException("no distribution server configured"))
                    return@token
                }
                val networking = AppdataNetworkingHolder.INSTANCE.appdataNetworking
                val headers = token?.let { mapOf("Authorization" to "Bearer $it") } ?: emptyMap()
                val download = networking.makeDownload(url, headers)
                download.progressListener = { received, total ->
                    if (total > 0 && received < total) {
                        UiThreadExecutor.execute {
                            if (!isCanceled) {
                                listener.editionDownloadProgress(issue.uuid, received.toFloat() / total, true, received, total)
                            }
                        }
                    }
                }
                // Kept so cancel can stop it; a cancel before this assignment still discards the
                // result in finish.
                this.download = download
                networking.enqueue(download) { finished, success, error -> finish(finished, success, error) }
            }
        }

        private fun finish(download: URLDownload, success: Boolean, error: Exception?) {
            if (isCanceled) return
            // 401 and 403 count as missing entitlements whatever the success flag.
            if (download.httpStatusCode == 401 || download.httpStatusCode == 403) {
                UiThreadExecutor.execute { failWithNoEntitlements() }
                return
            }
            // Decrypting and writing run on the thread that delivers the download callback; a bad
            // key, IV, padding or Base64 is reported through errorReporter and counts as not
            // saved.
            val saved = success && try {
                Helpers.saveBytesToDisk(
                    DataStorage.issuePackageFile(context, storage, issue.uuid),
                    decrypt(download.downloadedBytes)
                )
            } catch (e: Exception) {
                errorReporter("could not decrypt the package of ${issue.uuid}", e)
                false
            }
            UiThreadExecutor.execute {
                if (isCanceled) return@execute
                if (!saved) {
                    // A failed save after a good response has no network error, so it gives for
                    // example failed: 200.
                    fail(error ?: IOException("download of ${issue.title} failed: ${download.httpStatusCode}"))
                    return@execute
                }
                // Removed before the callbacks, so a listener may start the same edition again
                // from them.
                downloads.remove(issue.uuid)
                // The response length is sent as both received and total, even when decryption
                // changed the size.
                val size = download.receivedResponseLength
                listener.editionDownloadProgress(issue.uuid, 1f, true, size, size)
                eventListener.onDownloadCompleted(values, System.currentTimeMillis() - startTime)
                eventListener.onProcessingCompleted(values)
                eventListener.onDownloadedIssueIsReadyToRead(values)
                listener.editionDidDownload(issue.uuid)
                onIssueDownloaded()
            }
        }

        private fun decrypt(bytes: ByteArray): ByteArray {
            val key = configProvider.dataEncryptionKey()
            val iv = configProvider.dataEncryptionIv()
            // With either missing the bytes are saved as received.
            if (key == null || iv == null) return bytes
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            val decoder = Base64.getDecoder()
            // The decoded key length picks AES-128, 192 or 256; the IV must decode to 16 bytes or
            // init throws.
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(decoder.decode(key), "AES"), IvParameterSpec(decoder.decode(iv)))
            return cipher.doFinal(bytes)
        }

        private fun failWithNoEntitlements() {
            downloads.remove(issue.uuid)
            eventListener.onDownloadFailed(values)
            listener.editionDidFailWithNoEntitlements(issue.uuid)
        }

        private fun fail(cause: Exception) {
            Log.warn("download of ${issue.uuid} failed", cause)
            downloads.remove(issue.uuid)
            eventListener.onDownloadFailed(values)
            listener.editionDidFailDownload(issue.uuid, cause)
        }
    }
}
