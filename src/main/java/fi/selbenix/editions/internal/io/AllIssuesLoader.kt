/*
 * Reads the stored issues JSON on the file executor, turns each entry into an Issue whose package
 * file lies in the same storage, and hands the list to the main thread. IssueCatalog keeps only a
 * non-null result; any failure while reading or parsing yields null and calls onUnreadableIssues.
 */
package fi.selbenix.editions.internal.io

import android.content.Context
import com.google.gson.Gson
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.internal.catalog.Issue
import fi.selbenix.editions.internal.util.DataStorage
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executor

internal class AllIssuesLoader(
    private val context: Context,
    private val mainThreadExecutor: Executor,
    private val fsExecutor: Executor,
    private val storageLocationProvider: () -> StorageOption?,
    private val onUnreadableIssues: () -> Unit,
) {
    /**
     * Reads on the file executor and completes on the main thread; null when the stored list can't
     * be read. No file yet is an empty list.
     */
    fun load(completion: (List<Issue>?) -> Unit) {
        fsExecutor.execute {
            // Read once so the issues file and every package file come from the same storage.
            val storage = storageLocationProvider()
            val file = DataStorage.issuesJsonFile(context, storage)
            val issues = try {
                if (file == null || !file.exists()) emptyList() else parse(file.readText(), storage)
            } catch (e: Exception) {
                Log.error("could not read the issues file", e)
                // Runs on the file executor, before the completion is posted.
                onUnreadableIssues()
                null
            }
            mainThreadExecutor.execute { completion(issues) }
        }
    }

    private fun parse(json: String, storage: StorageOption?): List<Issue> {
        // Gson gives null for an empty file; a missing issues key leaves the list null and map
        // throws, so both end as an unreadable list.
        val list = Gson().fromJson(json, IssueList::class.java) ?: throw IllegalArgumentException("empty issues file")
        // The Z is a literal in the pattern, so the zone is set to UTC here; a date in another
        // form throws and fails the whole load, as does a malformed uuid.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return list.issues.map {
            val uuid = UUID.fromString(it.uuid)
            Issue(
                uuid = uuid,
                productTag = it.product,
                title = it.title,
                date = it.date?.let { date -> format.parse(date) },
                isFree = it.free,
                organization = it.org,
                coverImageUrl = it.cover?.url,
                coverSize = it.cover?.let { cover -> IntSize(cover.width, cover.height) },
                packageFile = DataStorage.issuePackageFile(context, storage, uuid),
            )
        }
    }

    private class IssueList(val issues: List<IssueJson>)

    private class IssueJson(
        val uuid: String,
        val product: String?,
        val title: String?,
        val date: String?,
        val free: Boolean,
        val org: String?,
        val cover: Cover?,
    )

    private class Cover(val url: String?, val width: Int, val height: Int)
}
