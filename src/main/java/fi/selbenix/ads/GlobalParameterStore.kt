/*
 * Persists key/value pairs with a lifetime in private shared preferences; set stamps an absolute
 * expiry, and get returns the value only before that instant and removes expired entries as it
 * meets them.
 */
package fi.selbenix.ads

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.ads.interfaces.ReadWriteKeyValueStore
import fi.selbenix.common.tryCatch
import org.json.JSONObject

/**
 * The ad selector script's global parameters. Each entry is kept as {"value", "expires"} JSON,
 * expires being epoch milliseconds.
 */
internal class GlobalParameterStore(context: Context) : ReadWriteKeyValueStore {
    private val preferences: SharedPreferences =
        context.getSharedPreferences("richie-ads-global-params", Context.MODE_PRIVATE)

    override fun get(key: String): String? {
        val stored = preferences.getString(key, null) ?: return null
        val entry = tryCatch { JSONObject(stored) } ?: return null
        // A missing expires reads as 0 and so counts as expired; e.g. maxAge 60 set at time t
        // keeps the value until t + 60000 ms.
        if (entry.optLong("expires") <= System.currentTimeMillis()) {
            preferences.edit().remove(key).apply()
            return null
        }
        return entry.optString("value")
    }

    override fun set(key: String, value: String, maxAge: Int) {
        val entry = JSONObject()
            .put("value", value)
            .put("expires", System.currentTimeMillis() + maxAge * 1000L)
        preferences.edit().putString(key, entry.toString()).apply()
    }
}
