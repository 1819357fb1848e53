package fi.selbenix.maggio.reader

import android.content.Context
import android.view.Display
import fi.selbenix.ads.AdManager

/**
 * The reader's configuration, set up by Editions once the appconfig is known.
 */
class Maggio private constructor(
    internal val adManager: AdManager,
    internal val display: Display,
    internal val context: Context
) {
    // True when ads are placed between pages at read time (the appconfig's "dynamic" mode).
    internal var dynamicAdPlacement = false

    internal var crosswordsEnabled = false

    companion object {
        @Volatile
        private var instance: Maggio? = null

        @JvmStatic
        fun configureInstance(adManager: AdManager, display: Display, context: Context) {
            instance = Maggio(adManager, display, context.applicationContext)
        }

        @JvmStatic
        fun getInstance(): Maggio {
            return checkNotNull(instance) { "Maggio is not configured" }
        }
    }
}
