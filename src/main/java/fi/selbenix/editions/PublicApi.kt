/*
 * Public types that the editions library and the app exchange: analytics events, display info and
 * product tags per edition, catalog and downloaded-edition lookups, deletion, download progress
 * callbacks and opening of editions. Editions are identified by UUID throughout, and the providers
 * that complete asynchronously say on which thread they do so.
 */
package fi.selbenix.editions

import android.content.Context
import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.urldownload.URLDownloadQueue
import java.util.Date
import java.util.UUID

enum class AnalyticsEventId {
    EVENT_DID_NAVIGATE_TO_PAGE,
    EVENT_DID_DESTROY_READING_ACTIVITY,
}

class AnalyticsEvent(val name: AnalyticsEventId, val parameters: Map<String, String>)

interface AnalyticsListener {
    fun onAnalyticsEvent(event: AnalyticsEvent)
}

class EditionDisplayInfo(
    val title: String?,
    val date: Date?,
    val downloadDate: Date?,
    val isFree: Boolean,
    val coverSize: IntSize?,
)

interface EditionDisplayInfoProvider {
    fun displayInfoForEdition(editionId: UUID): EditionDisplayInfo?
}

interface EditionProductsProvider {
    fun productTagForEdition(editionId: UUID): String?
}

interface EditionProvider {
    /**
     * Completes on the UI thread with every edition in the catalog.
     */
    fun allEditions(completion: (Array<UUID>) -> Unit)
}

interface DownloadedEditionsProvider {
    fun downloadedEditions(): Array<UUID>
}

interface DownloadedEditionsManager {
    fun deleteEdition(editionId: UUID, completion: () -> Unit)
}

/**
 * Receives a download's start, its progress with byte counts, and its outcome: downloaded, no
 * entitlements, or failed with an optional cause.
 */
interface DownloadProgressListener {
    fun editionWillStartDownload(editionId: UUID)
    fun editionDownloadProgress(
        editionId: UUID,
        progress: Float,
        willBePreparedForPresentationAfterDownloadCompleted: Boolean,
        downloadedBytes: Long,
        contentLength: Long
    )
    fun editionDidDownload(editionId: UUID)
    fun editionDidFailWithNoEntitlements(editionId: UUID)
    fun editionDidFailDownload(editionId: UUID, cause: Exception?)
}

enum class EditionOpenError {
    EDITION_NOT_FOUND,
    EDITION_NOT_DOWNLOADED,
}

/**
 * downloadEdition returns a Cancelable for stopping the download; openEdition completes with an
 * EditionOpenError that tells whether the edition is unknown or not yet downloaded.
 */
interface EditionPresenter {
    /**
     * Null when the edition is unknown or already downloading.
     */
    fun downloadEdition(editionId: UUID, downloadProgressListener: DownloadProgressListener): Cancelable?

    fun openEdition(editionId: UUID, context: Context, completion: (EditionOpenError?) -> Unit)
}

interface EditionsDiskUsageProvider {
    /**
     * Completes on the UI thread with the bytes the edition takes on disk.
     */
    fun diskUsageByDownloadedEdition(editionId: UUID, completion: (Long) -> Unit)
}

object AppdataNetworkingPrivateApi {
    /**
     * Each call builds a new queue with its own threads, so callers that share networking must
     * keep the one they get.
     */
    fun createAppdataNetworking(context: Context): URLDownloadQueue = URLDownloadQueue()
}
