/*
 * Stores strings in SharedPreferences. put writes to disk asynchronously through apply, and get
 * returns null for keys that are absent.
 */
package se.obnetor.iap.provisioning.store

import android.content.SharedPreferences

class SharedPreferenceStore(private val prefs: SharedPreferences) : KeyValueStore {
    override fun get(key: String): String? = prefs.getString(key, null)

    override fun put(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }
}
