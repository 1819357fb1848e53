/*
 * Reports whether the active network is connected; when no connectivity manager can be obtained it
 * assumes a connection, so callers still try the network.
 */
package fi.selbenix.common.networking

import android.content.Context
import android.net.ConnectivityManager
import fi.selbenix.common.utils.AndroidVersionUtils

class NetworkStateProvider(context: Context) {
    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    val isInternetConnectionAvailable: Boolean
        get() = connectivityManager?.let { AndroidVersionUtils.isInternetConnectionAvailable(it) } ?: true
}
