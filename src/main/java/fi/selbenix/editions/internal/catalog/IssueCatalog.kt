package fi.selbenix.editions.internal.catalog

import fi.selbenix.common.IntSize
import fi.selbenix.editions.internal.io.AllIssuesLoader
import java.io.File
import java.util.Date
import java.util.UUID

class Issue(
    val uuid: UUID,
    val productTag: String?,
    val title: String?,
    val date: Date?,
    val isFree: Boolean,
    val organization: String?,
    val coverImageUrl: String?,
    val coverSize: IntSize?,
    val packageFile: File,
) {
    val isReadyToBePreparedForPresentation: Boolean
        get() = packageFile.exists()

    val downloadDate: Date?
        get() = if (packageFile.exists()) Date(packageFile.lastModified()) else null
}

/**
 * The issues read from the issues file on disk.
 */
class IssueCatalog internal constructor(private val loader: AllIssuesLoader) {
    @Volatile
    private var issues: List<Issue> = emptyList()

    fun allIssues(): List<Issue> = issues

    fun issue(uuid: UUID): Issue? = issues.firstOrNull { it.uuid == uuid }

    /**
     * Reloads the issues file; the completion runs on the UI thread, false when it can't be read.
     */
    fun updateIssues(completion: (Boolean) -> Unit) {
        loader.load { loaded ->
            if (loaded != null) issues = loaded
            completion(loaded != null)
        }
    }
}

object IssueCatalogHolder {
    private var issueCatalog: IssueCatalog? = null

    internal fun configure(loader: AllIssuesLoader): IssueCatalog {
        val catalog = IssueCatalog(loader)
        issueCatalog = catalog
        // The list synced last time is there before the first sync.
        catalog.updateIssues {}
        return catalog
    }

    fun getIssueCatalog(): IssueCatalog? = issueCatalog
}
