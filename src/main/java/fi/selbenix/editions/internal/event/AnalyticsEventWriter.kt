package fi.selbenix.editions.internal.event

import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsEventId
import fi.selbenix.editions.internal.EventSink
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.maggio.reader.model.view.IssueViewModel
import java.util.UUID

/**
 * Writes the reader's analytics events. Until configured with enabled = true nothing is written.
 * Missing issue fields are sent as empty strings.
 */
internal object AnalyticsEventWriter {
    @Volatile
    private var sink: EventSink? = null

    @Volatile
    private var issueCatalog: IssueCatalog? = null

    fun configure(enabled: Boolean, sink: EventSink, issueCatalog: IssueCatalog) {
        this.sink = if (enabled) sink else null
        this.issueCatalog = issueCatalog
    }

    /**
     * pageIndex and pageCount count the shown page sequence, ads included; page is null for an
     * ad page. durationMs is how long the previously shown page was on screen (0 for the first).
     * orientation is "portrait" or "landscape".
     */
    fun navigateToPage(
        editionId: UUID,
        pageIndex: Int,
        pageCount: Int,
        page: IssueViewModel.Spread?,
        durationMs: Long,
        orientation: String
    ) {
        val sink = sink ?: return
        val issue = issueCatalog?.issue(editionId)
        val parameters = linkedMapOf(
            "IssueGuid" to editionId.toString(),
            "IssueName" to issue?.title.orEmpty(),
            "IssuePageGuid" to page?.let { pageGuid(editionId, it) }.orEmpty(),
            "ProductTag" to issue?.productTag.orEmpty(),
            "PageViewDuration" to durationMs.toString(),
            // The catalog knows a product only by its tag.
            "ProductName" to issue?.productTag.orEmpty(),
            "Orientation" to orientation,
            "IssueContentPageNumber" to page?.let { (it.indexInIssue + 1).toString() }.orEmpty(),
            "IssuePageCount" to pageCount.toString(),
            "IssuePageNumber" to (pageIndex + 1).toString(),
            "PageAnalyticsID" to page?.analyticsId.orEmpty(),
            "Organization" to issue?.organization.orEmpty(),
            "Product" to issue?.productTag.orEmpty(),
            "editionId" to editionId.toString()
        )
        sink.send(AnalyticsEvent(AnalyticsEventId.EVENT_DID_NAVIGATE_TO_PAGE, parameters))
    }

    /**
     * lastPage is the page shown last; null for an ad page or when none was shown.
     */
    fun destroyReadingActivity(editionId: UUID, lastPage: IssueViewModel.Spread?) {
        val sink = sink ?: return
        val issue = issueCatalog?.issue(editionId)
        val parameters = linkedMapOf(
            "IssueGuid" to editionId.toString(),
            "IssueName" to issue?.title.orEmpty(),
            "ProductTag" to issue?.productTag.orEmpty(),
            "ProductName" to issue?.productTag.orEmpty(),
            "PageAnalyticsID" to lastPage?.analyticsId.orEmpty(),
            "editionId" to editionId.toString()
        )
        sink.send(AnalyticsEvent(AnalyticsEventId.EVENT_DID_DESTROY_READING_ACTIVITY, parameters))
    }

    // Packages carry no page ids, so a page's GUID is derived from the edition and page index.
    private fun pageGuid(editionId: UUID, page: IssueViewModel.Spread): String {
        return UUID.nameUUIDFromBytes("$editionId/${page.indexInIssue}".toByteArray()).toString()
    }
}
