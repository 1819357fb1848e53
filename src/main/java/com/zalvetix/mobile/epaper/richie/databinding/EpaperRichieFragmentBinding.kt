/*
 * Gives typed access to the views of the issues-grid fragment layout: inflate builds the layout
 * and passes its root to bind, which looks up each view by id and fails at once if one is absent.
 * The root must be a LinearLayout, or the cast in bind throws.
 */
package com.zalvetix.mobile.epaper.richie.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zalvetix.mobile.epaper.richie.R

// Written by hand in the shape the view-binding generator gives for
// res/layout/epaper_richie_fragment.xml (the build has no binding generator).
class EpaperRichieFragmentBinding private constructor(
    val root: LinearLayout,
    val issuesLoadingProgress: ProgressBar,
    val swipeRefreshLayout: SwipeRefreshLayout,
    val issuesGrid: RecyclerView,
    val frameSelection: LinearLayout,
    val tvRemove: TextView,
    val tvDelete: TextView,
    val tvSelectAll: TextView,
    val tvDisSelectAll: TextView,
    val tvClose: TextView,
    val tvNoDownload: TextView
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): EpaperRichieFragmentBinding {
            // Always inflated unattached so that bind gets the layout's own root and not the
            // parent; attaching afterwards needs a non-null parent, or the !! throws.
            val root = inflater.inflate(R.layout.epaper_richie_fragment, parent, false)
            if (attachToParent) {
                parent!!.addView(root)
            }
            return bind(root)
        }

        fun bind(root: View): EpaperRichieFragmentBinding = EpaperRichieFragmentBinding(
            root as LinearLayout,
            root.required(R.id.issuesLoadingProgress, "issuesLoadingProgress"),
            root.required(R.id.swipeRefreshLayout, "swipeRefreshLayout"),
            root.required(R.id.issuesGrid, "issuesGrid"),
            root.required(R.id.frameSelection, "frameSelection"),
            root.required(R.id.tvRemove, "tvRemove"),
            root.required(R.id.tvDelete, "tvDelete"),
            root.required(R.id.tvSelectAll, "tvSelectAll"),
            root.required(R.id.tvDisSelectAll, "tvDisSelectAll"),
            root.required(R.id.tvClose, "tvClose"),
            root.required(R.id.tvNoDownload, "tvNoDownload")
        )

        /**
         * T is inferred from each constructor slot, so a view of the wrong class fails with a
         * ClassCastException, while a missing one fails with the named NullPointerException.
         */
        private fun <T : View> View.required(id: Int, name: String): T =
            findViewById(id) ?: throw NullPointerException("Missing required view with ID: $name")
    }
}
