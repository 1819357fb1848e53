/*
 * Builds a new ProvisioningManager on each call, over the app's "login" preferences that
 * LoginManager checks.
 */
package se.obnetor.iap.provisioning

import android.content.Context

object ProvisioningManagerProvider {
    fun provide(context: Context): ProvisioningManager {
        val prefs = context.applicationContext.getSharedPreferences("login", Context.MODE_PRIVATE)
        return ProvisioningManager(LoginManager(prefs))
    }
}
