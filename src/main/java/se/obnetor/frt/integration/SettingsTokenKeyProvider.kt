package se.obnetor.frt.integration

import android.content.Context

// The token signing key comes from the "editionsTokenKey" setting. None ships, so by default
// the key is empty, no token is made and paid editions stay locked.
class SettingsTokenKeyProvider(context: Context) : EditionsTokenKeyProvider {

    private val settings = context.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE)

    override val privateKey: String
        get() = settings.getString("editionsTokenKey", "") ?: ""
}
