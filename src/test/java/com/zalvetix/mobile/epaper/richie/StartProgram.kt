package com.zalvetix.mobile.epaper.richie

import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

/**
 * The README's start command: the stand-in server, then the launcher Activity, then what the
 * screen shows. Not part of the test run (no *Test name).
 */
@RunWith(RobolectricTestRunner::class)
class StartProgram {
    @Test
    fun start() {
        println("Stand-in server at ${StandInServer.start()}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.issuesGrid)
        waitUntil { (grid.adapter?.itemCount ?: 0) > 0 && grid.childCount > 0 }
        println("Screen:")
        shownTexts(activity.window.decorView).filter { it !in shownTexts(grid) }.forEach { println("  $it") }
        // Each row scrolled into view in turn, as a reader scrolls the grid
        for (position in 0 until grid.adapter!!.itemCount) {
            println("  row $position: " + shownTexts(rowAt(grid, position).itemView).joinToString(" | "))
        }
    }
}
