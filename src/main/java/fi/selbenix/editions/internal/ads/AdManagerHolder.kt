/*
 * Holds the process-wide ad manager; adManager() throws IllegalStateException until configure has
 * run.
 */
package fi.selbenix.editions.internal.ads

import fi.selbenix.ads.AdManager

object AdManagerHolder {
    @Volatile
    private var configured: AdManager? = null

    fun configure(adManager: AdManager) {
        configured = adManager
    }

    fun adManager(): AdManager {
        return checkNotNull(configured) { "AdManagerHolder is not configured" }
    }
}
