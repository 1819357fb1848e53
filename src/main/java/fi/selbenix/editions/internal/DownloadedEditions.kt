/*
 * Implements the public edition interfaces over the catalog, the downloader and the edition
 * folders: the presenter starts downloads and opens the reader, the manager deletes an edition's
 * folder, the disk usage provider totals its files, and the cover cache keeps one PNG per edition.
 * The manager and the disk usage provider share one pattern: the file work runs on fsExecutor and
 * only the completion is handed to mainThreadExecutor, so callers never wait on disk and always
 * hear back on the main thread.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.StorageOption
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.DownloadProgressListener
import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.EditionOpenError
import fi.selbenix.editions.EditionPresenter
import fi.selbenix.editions.EditionsDiskUsageProvider
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.maggio.reader.ReaderActivity
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor

internal class EditionPresenterImpl(
    private val context: Context,
    private val issueCatalog: IssueCatalog,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
) : EditionPresenter {
    /**
     * Hands the request straight to IssueDownloader, whose null result means no download was
     * started.
     */
    override fun downloadEdition(editionId: UUID, downloadProgressListener: DownloadProgressListener): Cancelable? =
        IssueDownloader.download(editionId, downloadProgressListener)

    /**
     * Checks the catalog first, so an id missing from it reports EDITION_NOT_FOUND even if files
     * exist; the completion runs on the caller's thread, with null only after the reader was
     * started from the context parameter, which shadows the constructor's.
     */
    override fun openEdition(editionId: UUID, context: Context, completion: (EditionOpenError?) -> Unit) {
        when {
            issueCatalog.issue(editionId) == null -> completion(EditionOpenError.EDITION_NOT_FOUND)
            editionId !in downloadedEditionsProvider.downloadedEditions() -> completion(EditionOpenError.EDITION_NOT_DOWNLOADED)
            else -> {
                context.startActivity(ReaderActivity.intent(context, editionId))
                completion(null)
            }
        }
    }
}

internal class DownloadedEditionsManagerImpl(
    private val context: Context,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    private val issueCatalog: IssueCatalog,
    private val mainThreadExecutor: Executor,
    private val fsExecutor: Executor,
) : DownloadedEditionsManager {
    /**
     * Removes the edition's files off the main thread, then completes on it.
     */
    override fun deleteEdition(editionId: UUID, completion: () -> Unit) {
        fsExecutor.execute {
            // The path always comes from internal storage, and the completion runs whatever
            // deleteDirectory returns.
            Helpers.deleteDirectory(DataStorage.issueDir(context, StorageOption.INTERNAL, editionId))
            mainThreadExecutor.execute { completion() }
        }
    }
}

internal class EditionsDiskUsageProviderImpl(
    private val context: Context,
    private val storageLocationProvider: () -> StorageOption?,
    private val mainThreadExecutor: Executor,
    private val fsExecutor: Executor,
) : EditionsDiskUsageProvider {
    override fun diskUsageByDownloadedEdition(editionId: UUID, completion: (Long) -> Unit) {
        fsExecutor.execute {
            val dir = DataStorage.issueDir(context, storageLocationProvider(), editionId)
            // Counts regular files at any depth; a folder that doesn't exist walks nothing and
            // gives 0.
            val usage = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
            mainThreadExecutor.execute { completion(usage) }
        }
    }
}

/**
 * Cover images on disk, one file per edition.
 */
internal class EditionsCoverCache(private val dir: File) {
    private fun file(editionId: UUID) = File(dir, "$editionId.png")

    fun coverSizeForEdition(editionId: UUID): IntSize? {
        val file = file(editionId)
        if (!file.exists()) return null
        // Reads only the header: decodeFile then returns no bitmap but fills outWidth and
        // outHeight, and a file it can't decode leaves outWidth non-positive, which gives null.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, options)
        return if (options.outWidth > 0) IntSize(options.outWidth, options.outHeight) else null
    }

    fun coverForEdition(editionId: UUID): Bitmap? {
        val file = file(editionId)
        return if (file.exists()) BitmapFactory.decodeFile(file.path) else null
    }

    fun saveCoverForEdition(editionId: UUID, bytes: ByteArray) {
        Helpers.saveBytesToDisk(file(editionId), bytes)
    }
}
