/*
 * Platform helpers: the shared preferences file under its fixed name, a connectivity check through
 * the deprecated active-network API, and the default display, or null when the display service
 * cannot be obtained.
 */
package fi.selbenix.common.utils

import android.content.Context
import android.content.SharedPreferences
import android.hardware.display.DisplayManager
import android.net.ConnectivityManager
import android.view.Display

object AndroidVersionUtils {
    fun legacyPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences("richie-editions", Context.MODE_PRIVATE)

    @Suppress("DEPRECATION")
    fun isInternetConnectionAvailable(connectivityManager: ConnectivityManager): Boolean =
        connectivityManager.activeNetworkInfo?.isConnected == true

    fun display(context: Context): Display? =
        (context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)?.getDisplay(Display.DEFAULT_DISPLAY)
}
