package com.zalvetix.mobile.epaper.richie

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until the condition holds, as the device's UI thread would.
 */
fun waitUntil(timeoutMs: Long = 20000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/**
 * The texts of the shown text views, in layout order.
 */
fun shownTexts(view: View): List<String> {
    if (view.visibility != View.VISIBLE) return emptyList()
    return when (view) {
        is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

/**
 * Hosts the e-paper fragment with the given module entry, as the app's module host does.
 */
fun launchModule(module: org.json.JSONObject): androidx.fragment.app.FragmentActivity {
    val activity = org.robolectric.Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get()
    val fragment = se.obnetor.frt.ui.fragment.RichieEditionsFragment()
    fragment.arguments = se.obnetor.frt.moduleinterface.BaseModule.arguments(module)
    activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    return activity
}

/**
 * The row at this position, scrolled into view.
 */
fun rowAt(grid: androidx.recyclerview.widget.RecyclerView, position: Int): se.obnetor.iap.epaper.ui.CustomAdapter.ViewHolder {
    grid.scrollToPosition(position)
    waitUntil { grid.findViewHolderForAdapterPosition(position) != null }
    return grid.findViewHolderForAdapterPosition(position) as se.obnetor.iap.epaper.ui.CustomAdapter.ViewHolder
}

/**
 * Downloads editions through the library's presenter, as a tap does, and waits for each.
 */
fun download(manager: se.obnetor.frt.integration.RichieEditionsManager, vararg ids: String) {
    for (id in ids) {
        val uuid = java.util.UUID.fromString(id)
        val listener = RecordingDownloadListener()
        manager.editionsInstance.editionPresenter.downloadEdition(uuid, listener)
        waitUntil { listener.outcome != null }
        check(listener.outcome == "downloaded") { "$id: ${listener.outcome}" }
    }
}

class RecordingDownloadListener : fi.selbenix.editions.DownloadProgressListener {
    var outcome: String? = null
    val progress = mutableListOf<Float>()

    override fun editionWillStartDownload(editionId: java.util.UUID) {}
    override fun editionDownloadProgress(editionId: java.util.UUID, progress: Float, willBePreparedForPresentationAfterDownloadCompleted: Boolean, downloadedBytes: Long, contentLength: Long) {
        this.progress.add(progress)
    }
    override fun editionDidDownload(editionId: java.util.UUID) { outcome = "downloaded" }
    override fun editionDidFailWithNoEntitlements(editionId: java.util.UUID) { outcome = "noEntitlements" }
    override fun editionDidFailDownload(editionId: java.util.UUID, cause: Exception?) { outcome = "failed: $cause" }
}

const val NORTH_DAILY_14 = "a1000000-0000-4000-8000-000000000001"
const val NORTH_DAILY_15 = "a1000000-0000-4000-8000-000000000002"
const val NORTH_WEEKLY_13 = "a2000000-0000-4000-8000-000000000001"
const val SOUTH_DAILY_14 = "b1000000-0000-4000-8000-000000000001"

/**
 * The app's editions manager once its feed is in, as the e-paper screen sees it.
 */
fun feedManager(): se.obnetor.frt.integration.RichieEditionsManager {
    val manager = se.obnetor.frt.integration.RichieEditionsManager.getManager(
        org.robolectric.RuntimeEnvironment.getApplication(), "epaper-app"
    )
    waitUntil { manager.isFeedUpdated }
    return manager
}

/**
 * The activity's e-paper grid, once the feed has filled it.
 */
fun filledGrid(activity: android.app.Activity): androidx.recyclerview.widget.RecyclerView {
    val grid = activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.issuesGrid)
    waitUntil { grid.adapter!!.itemCount > 0 }
    return grid
}
