/*
 * Synchronizes the issue library with the distribution service and reports the start and end of
 * each sync through SyncBroadcaster on the UI thread. syncIssues first checks the two enablement
 * providers. It then prefers an editions list provider, which reloads the catalog when the
 * provider reports an update or the catalog is empty. Without such a provider it sends an
 * anonymous get-issues request, and the request's callback hands the result to
 * onSyncIssuesRequestCompleted on the background executor. That method saves a 200 body to the
 * issues file before reloading the catalog, treats 304 as success, and stores a last-sync
 * timestamp for either status. Anonymous requests in flight are kept in currentRequests so
 * cancelUpdates can cancel them.
 */
package fi.selbenix.editions.internal.service

import android.content.Context

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.io.DistributionServiceHelper
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.provider.EditionsListProvider
import fi.selbenix.editions.internal.util.DataStorage

import java.util.Date
import java.util.concurrent.Executor

internal class LibrarySync(
    private val context: Context,
    private val distributionServiceProvider: DistributionServiceProvider,
    private val backgroundExecutor: Executor,
    private val issueCatalog: IssueCatalog,
    private val syncBroadcaster: SyncBroadcaster,

    private val isMaggioEnabledProvider: () -> Boolean,
    private val canSyncIssuesProvider: () -> Boolean,
    private val issuesEtagStore: IssuesEtagStore,
    private val storageLocationProvider: () -> StorageOption?,
    private val errorReporter: ((String, Throwable?) -> Unit)?,

    private val editionsListProviderFactory: () -> EditionsListProvider?,
    private val onIssuesUpdatedCallback: ((String, Boolean) -> Unit)? = null,
) {
    /**
     * Created from the factory on first use by updatesIssuesInCatalog or syncIssues. While the
     * factory returns null, the field stays null and the factory runs again on every later call.
     */
    private var editionsListProvider: EditionsListProvider? = null
    private val mainExecutor: UiThreadExecutor = UiThreadExecutor

    /**
     * Holds anonymous issue requests in flight. Each is added once the request is started and
     * removed in its completion callback.
     */
    private val currentRequests: HashSet<Cancelable> = HashSet()
    /**
     * Reading this property can create and cache the provider as a side effect; it is true only
     * once the factory has produced one.
     */
    val updatesIssuesInCatalog: Boolean
        get() {
            if (editionsListProvider == null) {
                editionsListProvider = editionsListProviderFactory()
            }
            return editionsListProvider != null
        }

    /**
     * After cancellation, a download's callback sees isCanceled and broadcasts a failed end of
     * sync instead of processing data.
     */
    fun cancelUpdates() {
        for (cancelable in currentRequests) {
            cancelable.cancel()
        }
        currentRequests.clear()
    }

    fun syncIssues() {
        if (!canSyncIssuesProvider()) {
            Log.warn("no appconfig present, not synchronizing issues")
            return
        }
        if (!isMaggioEnabledProvider()) {
            return
        }
        if (editionsListProvider == null) {
            editionsListProvider = editionsListProviderFactory()
        }

        // The same 300 value is passed to every broadcastEndSync call in this class.
        mainExecutor.execute { syncBroadcaster.broadcastStartSync(300) }

        // The let block yields the result of the .error chain, and a null editionsListProvider
        // makes the whole expression null, which sends control to the anonymous request below.
        if (editionsListProvider?.let { provider ->
            provider.update()
                .success { updated ->
                    if (!updated && issueCatalog.allIssues().isNotEmpty()) {
                        // Reload is skipped only when nothing changed and the catalog already has
                        // issues: updated=false with 12 issues ends as success, while
                        // updated=false with an empty catalog still reloads.
                        broadcastOnSyncFinished(true)
                    } else {
                        mainExecutor.execute {
                            issueCatalog.updateIssues { success ->
                                broadcastOnSyncFinished(success)
                            }
                        }
                    }
                }
                .error { error ->
                    Log.error("Error getting issues $error")
                    // After a provider error, an empty catalog still gets a reload attempt from
                    // local data, but the sync is reported as failed whatever the reload returns.
                    if (issueCatalog.allIssues().isEmpty()) {
                        mainExecutor.execute {
                            issueCatalog.updateIssues {
                                broadcastOnSyncFinished(false)
                            }
                        }
                    } else {
                        broadcastOnSyncFinished(false)
                    }
                }
        } == null) {
            // No editions list provider: fetch the issues with an anonymous request instead
            val cancelableAnonymousReq = distributionServiceProvider.newContentService()
                .performGetIssuesAnonymousRequest(object : DistributionServiceHelper.DistributionServiceCallback {
                    override fun onRequestFinished(
                        download: URLDownload,
                        success: Boolean,
                        e: Exception?
                    ) {
                        currentRequests.remove(download)

                        // A canceled download ends the sync as failed without looking at its
                        // status or bytes.
                        if (download.isCanceled) {
                            mainExecutor.execute {
                                syncBroadcaster.broadcastEndSync(300, false)
                            }
                            return
                        }
                        // Status handling, file writing and preferences work run on
                        // backgroundExecutor rather than on the thread that delivered the
                        // callback.
                        backgroundExecutor.execute {
                            onSyncIssuesRequestCompleted(download, success, e)
                        }
                    }
                })
            currentRequests.add(cancelableAnonymousReq)
        }
    }

    /**
     * Serializes completions, so two results handled on backgroundExecutor cannot interleave their
     * writes to the issues file and the etag store.
     */
    @Synchronized
    private fun onSyncIssuesRequestCompleted(
        download: URLDownload,
        success: Boolean,
        e: Exception?
    ) {
        if (!success) {
            Log.warn("sync issues finished with error", e)
            broadcastOnSyncFinished(false)
            return
        }

        val httpStatus = download.httpStatusCode
        val data = download.downloadedBytes
        // An empty body is expected only with 304. With any other status it ends the sync as
        // failed and clears the stored etag.
        if (data.isEmpty() && httpStatus != 304) {
            errorReporter?.invoke(
                "sync issues request finished with no data, but status was not 304 - status: $httpStatus, we'll clear the etag",
                null
            )
            issuesEtagStore.etag = null
            broadcastOnSyncFinished(false)
            return
        }

        try {
            val previousEtag = issuesEtagStore.etag
            val sharedPreferences = AndroidVersionUtils.legacyPreferences(context)
            Log.debug("status is: $httpStatus")
            // Only 200 touches the issues file, 304 keeps the existing data, and any other status
            // ends the sync as failed.
            when (httpStatus) {
                200 -> {
                    val issuesFile = DataStorage
                        .issuesJsonFile(context, storageLocationProvider())
                    if (issuesFile != null) {
                        val success = Helpers.saveBytesToDisk(issuesFile, data)
                        if (success) {
                            // The reload runs later on the main executor, outside the surrounding
                            // try, so it needs its own catch.
                            mainExecutor.execute {
                                try {
                                    issueCatalog.updateIssues { updated ->
                                        broadcastOnSyncFinished(updated)
                                    }
                                } catch (e: Exception) {
                                    errorReporter?.invoke(
                                        "unexpected error while parsing issues",
                                        e
                                    )
                                    // A parse failure clears the stored etag as well as reporting
                                    // failure.
                                    issuesEtagStore.etag = null
                                    broadcastOnSyncFinished(false)
                                }
                            }
                        } else {
                            broadcastOnSyncFinished(false)
                        }
                    } else {
                        // A null file from DataStorage, for example with no usable storage
                        // location, fails the sync without writing anything.
                        errorReporter?.invoke(
                            "unexpected error saving issues metadata file",
                            null
                        )
                        broadcastOnSyncFinished(false)
                    }
                }
                304 -> {
                    Log.debug("not modified, etag: $previousEtag")
                    broadcastOnSyncFinished(true)
                }
                else -> {
                    errorReporter?.invoke("unexpected code from issues: $httpStatus", null)
                    broadcastOnSyncFinished(false)
                }
            }
            // The timestamp is stored for every 200, even when saving failed or the later reload
            // fails, because the reload outcome is only known asynchronously.
            if (httpStatus == 200 || httpStatus == 304) {
                val time = Date()
                sharedPreferences.edit()
                    .putLong(KEY_LAST_SYNC_TIMESTAMP, time.time)
                    .apply()
            }
        } catch (e: Exception) {
            // Catches only exceptions thrown directly in this block, such as from preferences or
            // file saving; it does not cover work posted to the main executor.
            errorReporter?.invoke(
                "unexpected error while loading issues, http status: ${download.httpStatusCode}, expected content length: ${download.expectedTotalContentLength}, downloaded content length: ${download.receivedResponseLength}",
                e
            )
            broadcastOnSyncFinished(false)
        }
    }

    /**
     * Every end-of-sync notification from this class goes through this method, so listeners always
     * receive it on the UI thread.
     */
    internal fun broadcastOnSyncFinished(success: Boolean) {
        mainExecutor.execute { syncBroadcaster.broadcastEndSync(300, success) }
    }

    companion object {
        /**
         * Key in the legacy preferences for the epoch milliseconds of the last sync that got
         * status 200 or 304.
         */
        private const val KEY_LAST_SYNC_TIMESTAMP = "LibrarySync.lastSyncTimestamp"
    }
}
