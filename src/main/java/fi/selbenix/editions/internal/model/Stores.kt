package fi.selbenix.editions.internal.model

import android.content.SharedPreferences

internal class IssuesEtagStore(private val preferences: SharedPreferences) {
    /**
     * The etag of the whole issue list that the anonymous request reads; with per-org lists, the
     * hash of the merged list written last. Cleared, every list is fetched again.
     */
    var etag: String?
        get() = preferences.getString(KEY_ETAG, null)
        set(value) = preferences.edit().putString(KEY_ETAG, value).apply()

    fun etagForOrg(org: String): String? = preferences.getString("$KEY_ETAG.$org", null)

    fun setEtagForOrg(org: String, etag: String?) = preferences.edit().putString("$KEY_ETAG.$org", etag).apply()

    companion object {
        private const val KEY_ETAG = "IssuesEtagStore.etag"
    }
}

/**
 * The hash of the merged issue list last written, to tell whether a sync changed it.
 */
internal class IssuesHashStore(private val preferences: SharedPreferences) {
    var hash: String?
        get() = preferences.getString(KEY_HASH, null)
        set(value) = preferences.edit().putString(KEY_HASH, value).apply()

    companion object {
        private const val KEY_HASH = "IssuesHashStore.hash"
    }
}
