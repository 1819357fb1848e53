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
        waitUntil { true }
        println("Screen:")
        shownTexts(activity.window.decorView).forEach { println("  $it") }
    }
}
