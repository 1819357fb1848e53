// Stand-in for the e-paper page renderer, which is not rebuilt here: it shows one page at a time
// as text and turns the page on a tap.
package fi.selbenix.maggio.reader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.tryCatch
import fi.selbenix.editions.internal.ads.AdManagerHolder
import fi.selbenix.editions.internal.event.AnalyticsEventWriter
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.maggio.reader.model.view.IssueViewModel
import fi.selbenix.maggio.reader.model.view.SlotAdProcessor
import org.json.JSONObject
import java.util.UUID

class ReaderActivity : Activity() {

    // A page of the shown sequence: a spread of the edition, or a placed ad (spread == null).
    private class Page(val spread: IssueViewModel.Spread?, val flight: String?)

    private lateinit var textView: TextView
    private var editionId: UUID? = null
    private var pages: List<Page> = emptyList()
    private var currentIndex = -1
    private var pageShownAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        textView = TextView(this).apply {
            gravity = Gravity.CENTER
            textSize = 20f
            setOnClickListener { turnPage() }
        }
        setContentView(
            textView,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )

        val editionId = intent.getStringExtra(EXTRA_EDITION_ID)?.let { tryCatch { UUID.fromString(it) } }
        this.editionId = editionId
        val model = editionId?.let { loadModel(it) }
        if (model == null) {
            textView.text = "Edition not available"
            return
        }

        // Without a configured reader (Editions not initialized) the pages show without ads.
        val dynamicAds = tryCatch { Maggio.getInstance().dynamicAdPlacement } ?: false
        if (dynamicAds && model.adSlotName != null) {
            textView.text = "Loading…"
            SlotAdProcessor.processAdSlot(
                AdManagerHolder.adManager(),
                model,
                object : SlotAdProcessor.CompletionListener {
                    override fun onComplete() {
                        if (!isDestroyed) {
                            showPages(model)
                        }
                    }
                }
            )
        } else {
            showPages(model)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        editionId?.let { AnalyticsEventWriter.destroyReadingActivity(it, pages.getOrNull(currentIndex)?.spread) }
    }

    private fun loadModel(editionId: UUID): IssueViewModel? {
        val file = DataStorage.issuePackageFile(this, StorageOption.INTERNAL, editionId)
        return try {
            IssueViewModel.fromPackageJson(file.readText())
        } catch (e: Exception) {
            Log.error("Could not read the package of edition $editionId", e)
            null
        }
    }

    private fun showPages(model: IssueViewModel) {
        // An ad's position is the index of the spread it follows plus one, so it is shown right
        // after that spread.
        val adsByPosition = model.slotInfos.groupBy { it.position }
        pages = model.spreads.flatMap { spread ->
            listOf(Page(spread, null)) +
                adsByPosition[spread.indexInIssue + 1].orEmpty().map { Page(null, it.flight) }
        }
        if (pages.isEmpty()) {
            textView.text = "No pages"
            return
        }
        showPage(0)
    }

    // The last page stays put on a tap.
    private fun turnPage() {
        if (currentIndex >= 0 && currentIndex < pages.size - 1) {
            showPage(currentIndex + 1)
        }
    }

    private fun showPage(index: Int) {
        val now = SystemClock.elapsedRealtime()
        val durationMs = if (currentIndex >= 0) now - pageShownAt else 0L
        currentIndex = index
        pageShownAt = now

        val page = pages[index]
        val heading = if (page.spread != null) page.spread.title.orEmpty() else "Ad: ${flightTitle(page.flight!!)}"
        textView.text = "$heading\n\npage ${index + 1} / ${pages.size}"

        editionId?.let {
            AnalyticsEventWriter.navigateToPage(it, index, pages.size, page.spread, durationMs, orientation())
        }
    }

    private fun flightTitle(flight: String): String {
        val json = tryCatch { JSONObject(flight) } ?: return flight
        return json.optString("title").ifEmpty { json.optString("id") }.ifEmpty { flight }
    }

    private fun orientation(): String {
        return if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"
    }

    companion object {
        private const val EXTRA_EDITION_ID = "editionId"

        @JvmStatic
        fun intent(context: Context, editionId: UUID): Intent {
            val intent = Intent(context, ReaderActivity::class.java).putExtra(EXTRA_EDITION_ID, editionId.toString())
            // Started from a non-Activity context (e.g. the application), it needs its own task.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return intent
        }
    }
}
