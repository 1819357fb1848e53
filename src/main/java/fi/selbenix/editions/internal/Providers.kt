/*
 * Adapts catalog issues to the public display-info, product and edition-list interfaces; each
 * lookup reads the catalog's current list, and an unknown id gives null.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.editions.EditionDisplayInfo
import fi.selbenix.editions.EditionDisplayInfoProvider
import fi.selbenix.editions.EditionProductsProvider
import fi.selbenix.editions.EditionProvider
import fi.selbenix.editions.internal.catalog.IssueCatalog
import java.util.UUID

internal class EditionDisplayInfoProviderImpl(private val issueCatalog: IssueCatalog) : EditionDisplayInfoProvider {
    override fun displayInfoForEdition(editionId: UUID): EditionDisplayInfo? {
        val issue = issueCatalog.issue(editionId) ?: return null
        return EditionDisplayInfo(issue.title, issue.date, issue.downloadDate, issue.isFree, issue.coverSize)
    }
}

internal class EditionProductsProviderImpl(private val issueCatalog: IssueCatalog) : EditionProductsProvider {
    override fun productTagForEdition(editionId: UUID): String? = issueCatalog.issue(editionId)?.productTag
}

internal class EditionProviderImpl(private val issueCatalog: IssueCatalog) : EditionProvider {
    override fun allEditions(completion: (Array<UUID>) -> Unit) {
        // The id list is taken on the calling thread; the completion is always posted to the UI
        // thread, even when called from it, and gets an empty array before the catalog has loaded.
        val editions = issueCatalog.allIssues().map { it.uuid }.toTypedArray()
        UiThreadExecutor.execute { completion(editions) }
    }
}
