/*
 * Checks slot ads in the reader against StandInServer. The first test opens the main screen,
 * downloads an issue, opens it in ReaderActivity and clicks through every page, recording each
 * page's first line, then compares the full sequence of spreads and ad flights. The second test
 * calls SlotAdProcessor.processAdSlot directly with an AdManager set to use slot ads and a
 * three-page issue, and reads the slot positions only after the completion listener has fired.
 */
package fi.selbenix.maggio.reader

import android.view.ViewGroup
import android.widget.TextView
import com.zalvetix.mobile.epaper.richie.MainActivity
import com.zalvetix.mobile.epaper.richie.NORTH_DAILY_15
import com.zalvetix.mobile.epaper.richie.filledGrid
import com.zalvetix.mobile.epaper.richie.download
import com.zalvetix.mobile.epaper.richie.feedManager
import com.zalvetix.mobile.epaper.richie.rowAt
import com.zalvetix.mobile.epaper.richie.waitUntil
import fi.selbenix.ads.AdManager
import fi.selbenix.common.StorageOption
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.editions.internal.util.AdsPrivateApi
import fi.selbenix.maggio.reader.model.view.IssueViewModel
import fi.selbenix.maggio.reader.model.view.SlotAdProcessor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class ReaderAdsTest {
    @Test
    fun readerShowsTheScriptsFlightsAfterTheEligibleSpreads() {
        StandInServer.start()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val grid = filledGrid(main)
        download(feedManager(), NORTH_DAILY_15)
        rowAt(grid, 1).button.performClick()
        // The reader is built from the intent that the main activity started when the downloaded
        // row was clicked.
        val reader = Robolectric.buildActivity(ReaderActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The page is the TextView at the root of the reader's content view. Its first line is the
        // title, and its text ends with a "page N / total" footer.
        val page = reader.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        waitUntil { page.text.contains("page 1 /") }
        val shown = mutableListOf(page.text.lines().first())
        // Keeps clicking until the footer shows the current page equal to the number recorded so
        // far, which is the total. For example, after 10 entries the loop stops when the text ends
        // with "page 10 / 10".
        while (!page.text.endsWith("page ${shown.size} / ${shown.size}")) {
            page.performClick()
            shown.add(page.text.lines().first())
        }
        // Culture is marked no-ads-after, Back page is the last spread
        assertEquals(
            listOf(
                "Front page", "Ad: Winter Sale", "News", "Ad: Concert Week", "Business", "Ad: Winter Sale",
                "Culture", "Sports", "Ad: Concert Week", "Back page"
            ),
            shown
        )
    }

    @Test
    fun processingWaitsForASlotAdsDownloadStillRunning() {
        StandInServer.start()
        val app = RuntimeEnvironment.getApplication()
        // The URL provider is configured for the app before the ad manager is created.
        fi.selbenix.common.appconfig.UrlProvider.configure(app, "epaper-app")
        val adManager: AdManager = AdsPrivateApi.createAdManager(app, "epaper-ads", StorageOption.INTERNAL, URLDownloadQueue(), true)
        adManager.setUsesSlotAds()
        // The issue is built from inline package JSON: ad slot "epaper" with three pages.
        val issue = IssueViewModel.fromPackageJson("""{"adSlot":"epaper","pages":[{"title":"1"},{"title":"2"},{"title":"3"}]}""")
        // Set by the completion listener. waitUntil polls it, so the positions are read only after
        // processing has reported completion.
        var done = false
        SlotAdProcessor.processAdSlot(adManager, issue, object : SlotAdProcessor.CompletionListener {
            override fun onComplete() {
                done = true
            }
        })
        waitUntil { done }
        // A three-page issue must end up with slots at positions 1 and 2.
        assertEquals(listOf(1, 2), issue.slotInfos.map { it.position })
    }
}
