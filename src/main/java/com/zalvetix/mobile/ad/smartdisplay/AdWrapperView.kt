/*
 * Setting view swaps the child: the previous view is removed before the new one is added, and null
 * leaves the wrapper empty; dp2px scales by the system display density, rounded.
 */
package com.zalvetix.mobile.ad.smartdisplay

import android.content.Context
import android.content.res.Resources
import android.view.View
import android.widget.FrameLayout
import kotlin.math.roundToInt

// Holds the banner as its only child.
class AdWrapperView(context: Context) : FrameLayout(context) {
    var view: View? = null
        set(value) {
            field?.let { removeView(it) }
            field = value
            value?.let { addView(it) }
        }
}

fun Int.dp2px(): Int = (this * Resources.getSystem().displayMetrics.density).roundToInt()
