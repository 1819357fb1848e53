package com.zalvetix.mobile.epaper.richie

import fi.selbenix.maggio.reader.ReaderActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @Test
    fun tapDownloadsAFreeEditionShowsItDownloadedAndOpensItInTheReader() {
        StandInServer.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val grid = filledGrid(activity)
        // North Daily 15.12.2026, free
        rowAt(grid, 1).button.performClick()
        // The reader is started asynchronously once the download ends, so the loop keeps idling
        // the main looper until an intent is queued. Peeking leaves the intent in place for the
        // next line to take.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ReaderActivity::class.java.name, started.component!!.className)
        // After the download, the same row is bound again and its button now offers reading
        // instead of downloading.
        assertEquals("Read", rowAt(grid, 1).button.text.toString())
    }

    @Test
    fun paidEditionIsRefusedForWantOfEntitlementsAndASecondTapCancelsADownload() {
        StandInServer.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val grid = filledGrid(activity)
        val manager = feedManager()
        // Reads the library's downloaded set fresh on every call, so each assertion sees the state
        // at that moment.
        val downloaded = { id: String -> UUID.fromString(id) in manager.editionsInstance.downloadedEditionsProvider.downloadedEditions() }

        val paid = RecordingDownloadListener()
        // Going through the presenter rather than a row tap hands the refusal straight to the
        // listener, which records editionDidFailWithNoEntitlements as noEntitlements. A refused
        // edition must also stay out of the downloaded set.
        manager.editionsInstance.editionPresenter.downloadEdition(UUID.fromString(NORTH_WEEKLY_13), paid)
        waitUntil { paid.outcome != null }
        assertEquals("noEntitlements", paid.outcome)
        assertFalse(downloaded(NORTH_WEEKLY_13))

        // North Daily 14.12.2026: the second tap comes before the download gets going
        val row = rowAt(grid, 3)
        row.button.performClick()
        row.button.performClick()
        // No callback marks a cancelled download, so the test idles for a fixed 1.5 s. It then
        // checks that nothing was stored and no reader was started.
        val end = System.currentTimeMillis() + 1500
        waitUntil { System.currentTimeMillis() > end }
        assertFalse(downloaded(NORTH_DAILY_14))
        assertEquals(null, shadowOf(activity).peekNextStartedActivity())
    }

    /**
     * Each call builds a fresh activity, so two calls in one test get separate screens. beforeTap
     * runs after the rows are bound and before the click, which lets a caller stop the server at
     * exactly that point.
     */
    private fun tapAndLeave(row: Int, beforeTap: () -> Unit = {}) {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val button = rowAt(filledGrid(activity), row).button
        beforeTap()
        button.performClick()
        // Removing the fragment right after the click leaves the download running with no screen
        // attached.
        activity.supportFragmentManager.run { beginTransaction().remove(fragments.first()).commitNow() }
    }

    @Test
    fun downloadsThatEndAfterTheScreenIsLeftStillShowTheirToast() {
        StandInServer.start()
        // South Daily 14.12.2026 downloads, but the screen that would open it is gone
        tapAndLeave(4)
        // This toast proves that a download finishing after its fragment is gone still reports
        // through a toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Open issues context is null" }
        // North Daily 14.12.2026 fails: the server is gone before the download asks it
        tapAndLeave(3) { StandInServer.stop() }
        // A count of two means the failed download produced its own toast in addition to the first
        // one.
        waitUntil { ShadowToast.shownToastCount() == 2 }
    }
}
