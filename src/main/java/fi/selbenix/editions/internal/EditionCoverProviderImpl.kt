/*
 * Implements EditionCoverProvider by looking up an edition's cover URL in the issue catalog and
 * handing it to a CoverProvider, which keeps its cover cache in internal storage. Each request
 * gets its own Cancelable, which subscribes to the load, delivers the result on the UI scheduler
 * and reports cancelation as CANCELED. An unknown edition or an empty box is reported through the
 * completion at once, before any load starts.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.graphics.Bitmap
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.IntSize
import fi.selbenix.common.StorageOption
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.editions.CoverError
import fi.selbenix.editions.EditionCoverProvider
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.rxjava.disposables.Disposable
import java.net.URL
import java.util.UUID

internal class EditionCoverProviderImpl(
    private val issueCatalog: IssueCatalog,
    private val downloadQueue: IUrlDownloadQueue,
    context: Context,
    private val isInternetConnectionAvailableProvider: () -> Boolean,
) : EditionCoverProvider {

    private val cache = EditionsCoverCache(DataStorage.editionsCoverCacheDir(context, StorageOption.INTERNAL))
    internal val coverProvider = CoverProvider(cache, ExecutorPool.getFsExecutor(), ExecutorPool.getCpuExecutor(), downloadQueue)

    override fun coverBitmapForEdition(
        editionId: UUID,
        boundingBoxSize: IntSize,
        completion: (Bitmap?, CoverError?) -> Unit,
    ): Cancelable {
        // The edition lookup comes before the box check, so an unknown edition with a 0x0 box
        // reports EDITION_NOT_FOUND.
        val coverUrl = this.coverUrlForEdition(editionId, boundingBoxSize) ?: run {
            completion(null, CoverError.EDITION_NOT_FOUND)
            return ErrorCancelable()
        }

        return if (boundingBoxSize.width <= 0 || boundingBoxSize.height <= 0) {
            completion(null, CoverError.INVALID_BOUNDING_BOX)
            ErrorCancelable()
        } else {
            // Connectivity is read once per request, so going offline during a load does not
            // switch it to the cache-only path, though CoverProvider still falls back to the cache
            // on failure.
            val offline = !isInternetConnectionAvailableProvider()
            val cancelable = object : Cancelable {
                private var disposable: Disposable? = null
                // Both callbacks check this flag too, for a result that arrives while cancel runs.
                var didCancel: Boolean = false

                fun getCover(editionId: UUID, url: URL, boundingBoxSize: IntSize, offline: Boolean) {
                    // Any error from the load, whether from the network, the decode or a missing
                    // cache entry, reaches the caller as NO_CACHED_COVER unless the request was
                    // canceled.
                    this.disposable = coverProvider.getCover(editionId, url, boundingBoxSize, offline)
                        .observeOn(UiScheduler.scheduler)
                        .subscribeBy(
                            onError = {
                                completion(null, if (didCancel) CoverError.CANCELED else CoverError.NO_CACHED_COVER)
                            },
                            onSuccess = { bitmap ->
                                if (didCancel) completion(null, CoverError.CANCELED) else completion(bitmap, null)
                            },
                        )
                }

                // Disposing stops the pending load and drops a result already queued, so a request
                // still pending reports CANCELED here; repeated calls leave the state unchanged.
                override fun cancel() {
                    if (this.disposable?.isDisposed == false) completion(null, CoverError.CANCELED)
                    this.disposable?.dispose()
                    this.disposable = null
                    this.didCancel = true
                }

                override val isCanceled: Boolean
                    get() = didCancel
            }
            // Subscribing here starts the load before the Cancelable is returned, so the caller
            // can cancel it right away.
            cancelable.getCover(editionId, coverUrl, boundingBoxSize, offline)
            cancelable
        }
    }

    private fun coverUrlForEdition(editionId: UUID, boundingBoxSize: IntSize): URL? {
        // Returns null when the catalog has no such issue or the issue has no cover image URL, and
        // the caller then reports EDITION_NOT_FOUND.
        val issue = this.issueCatalog.issue(editionId) ?: return null
        val imageUrl = issue.coverImageUrl ?: return null
        return URL(ScaledImageUrlProvider.scaledImageUrl(imageUrl, boundingBoxSize, 1, ScaledImageUrlProvider.ScaledImageMode.FIT))
    }
}
