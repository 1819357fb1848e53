/*
 * At startup it plants a debug log tree once, gives the token manager a settings-backed key
 * provider, and starts statistics with one Tulo service and one interceptor. The statistics config
 * comes from assets/statistics.json, and a Tulo event URL stored in settings overrides the one
 * there.
 */
package com.zalvetix.mobile.epaper.richie

import android.app.Application
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import se.obnetor.frt.integration.RichieEditionsTokenManager
import se.obnetor.frt.integration.SettingsTokenKeyProvider
import se.obnetor.frt.statistics.StatisticsManager
import se.obnetor.frt.statistics.TuloEventInterceptor
import se.obnetor.frt.statistics.TuloService
import timber.log.Timber

class EpaperApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Timber's trees are process-wide; a new Application in the same process must not add
        // a second one.
        if (Timber.treeCount() == 0) {
            Timber.plant(Timber.DebugTree())
        }
        RichieEditionsTokenManager.tokenKeyProvider = SettingsTokenKeyProvider(this)
        StatisticsManager.getInstance().init(this, statisticsConfig(), listOf(TuloService()), listOf(TuloEventInterceptor()))
    }

    private fun statisticsConfig(): Map<String, Any> {
        val json = assets.open("statistics.json").bufferedReader().use { it.readText() }
        // Gson parses into a mutable map so the nested "Tulo" entry can be changed in place; if
        // "Tulo" is missing or is not a map, the config stays as read.
        val config: MutableMap<String, Any> = Gson().fromJson(json, object : TypeToken<MutableMap<String, Any>>() {}.type)
        val eventUrl = getSharedPreferences("settings", MODE_PRIVATE).getString("tuloEventUrl", null)
        if (!eventUrl.isNullOrEmpty()) {
            @Suppress("UNCHECKED_CAST")
            (config["Tulo"] as? MutableMap<String, Any>)?.put("eventUrl", eventUrl)
        }
        return config
    }
}
