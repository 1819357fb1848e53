/*
 * Builds an ad view from the core and ad config, or returns null.
 */
package se.obnetor.library

import android.content.Context
import android.view.View
import org.json.JSONObject

interface AdProvider {
    fun getView(context: Context, coreProviderConfig: JSONObject?, config: JSONObject): View?
}
