/*
 * Produces an edition's cover as a Single bitmap, scaled to fit a bounding box. Offline, it only
 * reads the cached cover. Online, it reuses the cached cover when its stored size is large enough.
 * Otherwise it downloads the image into memory, decodes it and caches it when it is wider than the
 * cached one. Disk and decode work run on the fs scheduler, and scaling on the cache-only path
 * runs on the cpu scheduler. Any failure on the online path falls back to that cache-only path.
 */
package fi.selbenix.editions.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executor

internal class CoverProvider(
    private val cache: EditionsCoverCache,
    fsExecutor: Executor,
    cpuExecutor: Executor,
    downloadQueue: IUrlDownloadQueue,
) {
    private val urlSingleFactory: URLSingleFactory = URLSingleFactory.make(downloadQueue)
    private val fsScheduler: Scheduler = Schedulers.from(fsExecutor)
    private val cpuScheduler: Scheduler = Schedulers.from(cpuExecutor)

    fun getCover(editionId: UUID, url: URL, boundingBoxSize: IntSize, offline: Boolean): Single<Bitmap> {
        return if (offline)
            getCoverFromCache(editionId, boundingBoxSize)
        else
            Single.just(Unit)
                .observeOn(fsScheduler)
                .flatMap {
                    val coverSize: IntSize? = this.cache.coverSizeForEdition(editionId)
                    // Big enough means either side reaches the box: a 400x600 cover passes a
                    // 500x500 box because its height 600 is at least 500.
                    if (coverSize != null && coverSizeIsBigEnough(coverSize, boundingBoxSize)) {
                        val coverBitmap = this.cache.coverForEdition(editionId) ?: throw Exception("no cover in cache")
                        Single.just(scaleCover(coverBitmap, boundingBoxSize))
                    } else {
                        this.urlSingleFactory.makeMemorySingle(URLDownloadRequest(url))
                            .observeOn(this.fsScheduler)
                            .map {
                                val coverBitmap = BitmapFactory.decodeByteArray(it.bytes, 0, it.bytes.size)
                                // With nothing cached the width counts as 0, so any decoded
                                // download is saved. A cached 300-wide cover is replaced by a
                                // 600-wide download but not by a 200-wide one.
                                if (coverSize?.width ?: 0 < coverBitmap.width)
                                    this.cache.saveCoverForEdition(editionId, it.bytes)
                                scaleCover(coverBitmap, boundingBoxSize)
                            }
                    }
                }
                .onErrorResumeNext(getCoverFromCache(editionId, boundingBoxSize))
    }

    private fun coverSizeIsBigEnough(coverSize: IntSize, boundingBoxSize: IntSize): Boolean {
        return coverSize.width >= boundingBoxSize.width || coverSize.height >= boundingBoxSize.height
    }

    private fun getCoverFromCache(editionId: UUID, boundingBoxSize: IntSize): Single<Bitmap> {
        return Single.just(Unit)
            .observeOn(this.fsScheduler)
            .map { this.cache.coverForEdition(editionId) ?: throw Exception("no cached bitmap") }
            .observeOn(this.cpuScheduler)
            .map { scaleCover(it, boundingBoxSize) }
    }

    private fun scaleCover(cover: Bitmap, boundingBoxSize: IntSize): Bitmap {
        // The width is fitted to the box height first and capped at the box width, and the height
        // is then derived from that width. A 1000x1500 cover in a 400x400 box gives width 267 and
        // height 400.
        val scaledWidth = Math.rint(Math.min((cover.width.toFloat() * boundingBoxSize.height.toFloat()) / cover.height.toFloat(), boundingBoxSize.width.toFloat()).toDouble()).toInt()
        val scaledHeight = Math.rint(((cover.height.toFloat() * scaledWidth.toFloat()) / cover.width.toFloat()).toDouble()).toInt()

        return if (scaledWidth == cover.width && scaledHeight == cover.height) {
            cover
        } else {
            Bitmap.createScaledBitmap(cover, scaledWidth, scaledHeight, true)
        }
    }
}
