/*
 * Lists, as an array, the UUIDs of catalog issues flagged isReadyToBePreparedForPresentation, in
 * allIssues order, and is empty when none qualify.
 */
package fi.selbenix.editions.internal

import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.internal.catalog.IssueCatalog
import java.util.UUID

class DownloadedEditionsProviderImpl(
    private val issueCatalog: IssueCatalog,
) : DownloadedEditionsProvider {
    override fun downloadedEditions(): Array<UUID> {
        return this.issueCatalog.allIssues().filter { it.isReadyToBePreparedForPresentation }.map { it.uuid }.toTypedArray()
    }
}
