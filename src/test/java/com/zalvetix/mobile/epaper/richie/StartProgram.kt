package com.zalvetix.mobile.epaper.richie

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer

/**
 * The README's start command: the stand-in server, then the launcher Activity with the module of
 * -Dmodule (else the first), then what the screen shows. Not part of the test run (no *Test name).
 */
@RunWith(RobolectricTestRunner::class)
class StartProgram {
    @Test
    fun start() {
        println("Stand-in server at ${StandInServer.start()}")
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_MODULE, System.getProperty("module"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.issuesGrid)
        val loading = activity.findViewById<View>(R.id.issuesLoadingProgress)
        // The spinner goes once the editions are set; an empty list has no rows to lay out.
        waitUntil { loading.visibility != View.VISIBLE && (grid.adapter!!.itemCount == 0 || grid.childCount > 0) }
        println("Screen:")
        shownTexts(activity.window.decorView).filter { it !in shownTexts(grid) }.forEach { println("  $it") }
        // Each row scrolled into view in turn, as a reader scrolls the grid
        for (position in 0 until grid.adapter!!.itemCount) {
            println("  row $position: " + shownTexts(rowAt(grid, position).itemView).joinToString(" | "))
        }
    }
}
