/*
 * Exercises MainActivity's downloads module. Three editions are downloaded through the presenter
 * first, then the activity is opened on the epaper_downloads module, and its grid, disk-usage
 * labels and edit controls are driven. Deletions are checked both in the adapter's list, which
 * changes at once, and in the library's downloaded set, which changes later and so is polled with
 * waitUntil. tvRemove enters selection mode, tvSelectAll and tvDisSelectAll replace each other,
 * tvDelete acts on the selection and tvClose leaves.
 */
package com.zalvetix.mobile.epaper.richie

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import se.obnetor.iap.epaper.ui.CustomAdapter
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class DownloadedModuleTest {
    @Test
    fun downloadedModuleListsSizesSelectsAndDeletesAndALongPressDeletes() {
        StandInServer.start()
        val manager = feedManager()
        // The downloads must be finished before the activity is built so that the module lists
        // them from the start. download throws on any outcome other than downloaded.
        download(manager, NORTH_DAILY_15, SOUTH_DAILY_14, NORTH_DAILY_14)
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra(MainActivity.EXTRA_MODULE, "epaper_downloads")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val text = { id: Int -> activity.findViewById<TextView>(id) }
        val shown = { id: Int -> activity.findViewById<View>(id).visibility == View.VISIBLE }
        val grid = filledGrid(activity)

        // The title row, then the downloads newest first, each with its disk usage
        assertEquals("Downloads", shownTexts(grid.getChildAt(0)).first())
        // There are four titles for three downloads because the list's first entry stands for the
        // title row and repeats the newest title. The later delete assertion shows the same
        // pattern.
        assertEquals(
            listOf("North Daily 15.12.2026", "North Daily 15.12.2026", "North Daily 14.12.2026", "South Daily 14.12.2026"),
            (grid.adapter as CustomAdapter).list.map { it.title }
        )
        // The size label is filled in after binding, so the loop waits until it is shown and
        // starts with its fixed prefix.
        waitUntil { rowAt(grid, 1).downloadedIndicator.let { it.isShown && it.text.startsWith("downloaded - ") } }

        // A long press on a row's button deletes that edition
        rowAt(grid, 3).button.performLongClick()
        waitUntil { manager.editionsInstance.downloadedEditionsProvider.downloadedEditions().size == 2 }

        // Deleting the first edition leaves the next one after the title row
        text(R.id.tvRemove).performClick()
        rowAt(grid, 1).itemView.performClick()
        text(R.id.tvDelete).performClick()
        assertEquals(
            listOf("North Daily 14.12.2026", "North Daily 14.12.2026", "South Daily 14.12.2026"),
            (grid.adapter as CustomAdapter).list.map { it.title }
        )
        waitUntil { manager.editionsInstance.downloadedEditionsProvider.downloadedEditions().size == 1 }

        text(R.id.tvRemove).performClick()
        // With one edition left, the controls go through a full enter, select all, deselect all
        // and close cycle before the final delete.
        assertTrue(shown(R.id.tvDelete) && shown(R.id.tvSelectAll) && shown(R.id.tvClose) && !shown(R.id.tvRemove))
        text(R.id.tvSelectAll).performClick()
        assertTrue(shown(R.id.tvDisSelectAll) && !shown(R.id.tvSelectAll) && text(R.id.tvDelete).isEnabled)
        text(R.id.tvDisSelectAll).performClick()
        // tvDelete is enabled only while something is selected. Deselecting all clears isSelected
        // on every list entry.
        assertTrue(!text(R.id.tvDelete).isEnabled && (grid.adapter as CustomAdapter).list.none { it.isSelected })
        text(R.id.tvClose).performClick()
        assertTrue(shown(R.id.tvRemove) && !shown(R.id.tvDelete) && !shown(R.id.tvClose))

        text(R.id.tvRemove).performClick()
        text(R.id.tvSelectAll).performClick()
        text(R.id.tvDelete).performClick()
        // Deleting the last edition empties the list, so the empty-state text view is shown with
        // its no-downloads message.
        waitUntil { manager.editionsInstance.downloadedEditionsProvider.downloadedEditions().isEmpty() }
        assertTrue(shown(R.id.tvNoDownload))
        assertEquals("No downloaded e-papers", text(R.id.tvNoDownload).text.toString())
    }
}
