package com.zalvetix.mobile.epaper.richie

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import se.obnetor.frt.ui.fragment.RichieEditionsFragment
import se.obnetor.iap.epaper.ui.CustomAdapter
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class EditionsListTest {
    private fun titles(grid: RecyclerView) = (grid.adapter as CustomAdapter).list.map { it.title }

    @Test
    fun gridShowsPublishedEditionsLatestProductsFirstAndNewEditionsOnResume() {
        StandInServer.start()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val grid = filledGrid(controller.get())
        assertEquals(
            listOf("North Weekly 13.12.2026", "North Daily 15.12.2026", "South Daily 15.12.2026", "North Daily 14.12.2026", "South Daily 14.12.2026"),
            titles(grid)
        )

        // The added issue is newer than every listed daily, so after the refresh it lands at index
        // 1, right after the leading entry, making six items.
        StandInServer.addIssue(
            "north",
            """{"uuid":"a1000000-0000-4000-8000-000000000003","product":"north-daily","title":"North Daily 16.12.2026","date":"2026-12-16T05:00:00Z","free":true,"org":"north"}"""
        )
        // Pausing and resuming the activity is the trigger under test. Only the item count is
        // awaited, not any particular callback.
        controller.pause().resume()
        waitUntil { grid.adapter!!.itemCount == 6 }
        assertEquals("North Daily 16.12.2026", titles(grid)[1])
    }

    @Test
    fun leavingTheScreenWhileItsListIsBuiltIsNoCrash() {
        StandInServer.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        filledGrid(activity)
        val fragment = activity.supportFragmentManager.fragments.first() as RichieEditionsFragment
        var crash: Throwable? = null
        // Exceptions thrown later on this thread are captured here instead of ending the run, so
        // the assertion below can report them. The handler is cleared afterwards so it does not
        // carry into other tests.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crash = e }
        // The feed update arrives, and the screen is left before the list is built
        fragment.updateAdapter("updateFeed")
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        // This 1.5 s of looper idling gives deferred work time to run and fail if it would.
        val end = System.currentTimeMillis() + 1500
        waitUntil { System.currentTimeMillis() > end }
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(null, crash)
    }

    @Test
    fun moduleWhoseProductsMatchNothingShowsTheEmptyMessage() {
        StandInServer.start()
        // The module asks only for a product with no editions in the feed and lists no latest
        // products, so the fragment ends with nothing to show.
        val module = JSONObject("""{"id":"east","name":"east","title":"East","richieEditions":{"type":"products","products":["east-daily"],"latestProducts":[]}}""")
        val activity = launchModule(module)
        val message = activity.findViewById<TextView>(R.id.tvNoDownload)
        waitUntil { message.visibility == View.VISIBLE }
        assertEquals("No e-papers found", message.text.toString())
        // While the message shows, the grid is hidden rather than left empty.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.issuesGrid).visibility)
    }
}
