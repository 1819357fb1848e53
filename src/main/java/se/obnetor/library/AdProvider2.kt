/*
 * Works like AdProvider, but also takes content, state and a listener that is told when the ad
 * fails.
 */
package se.obnetor.library

import android.content.Context
import android.view.View
import org.json.JSONObject

interface AdProvider2 {
    fun getView(context: Context, coreProviderConfig: JSONObject?, config: JSONObject,
                content: List<JSONObject>?, state: JSONObject?, listener: OnAdFailedListener?): View?
}
