/*
 * Holds a background colour and paints it onto a given view.
 */
package se.obnetor.iap.theme

import android.view.View

class Theme(val backgroundColor: Int) {

    fun apply(view: View) {
        view.setBackgroundColor(backgroundColor)
    }
}
