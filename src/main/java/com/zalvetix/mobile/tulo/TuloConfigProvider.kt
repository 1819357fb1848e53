/*
 * Builds a Tulo engagement Tracker from the nested "Tulo" map, with verbose logging.
 * organisationId and eventUrl must be strings, or requireNonNull throws a NullPointerException
 * carrying the given message. A missing productId becomes an empty string.
 */
package com.zalvetix.mobile.tulo

import adeprimo.com.tuloengagetracker.Tracker
import adeprimo.com.tuloengagetracker.utils.LogLevel
import android.app.Application
import android.content.Context
import java.util.Objects

object TuloConfigProvider {
    internal fun fromMap(context: Context, config: Map<String, Any>?): Tracker {
        // The safe casts make a wrong type count as missing, so a non-map "Tulo" entry fails just
        // like an absent one.
        val tuloConfig = Objects.requireNonNull<Map<String, Any>>(config?.get("Tulo") as? Map<String, Any>, "Tulo config cannot be null.")
        val organisationId = Objects.requireNonNull<String>(tuloConfig["organisationId"] as? String, "Tulo config needs to contain an organization.")
        val eventUrl: String = Objects.requireNonNull<String>(tuloConfig["eventUrl"] as? String, "event url not found in config")
        // The tracker is given the application context, so it never holds onto an activity.
        return Tracker.TrackerBuilder(organisationId,eventUrl,context.applicationContext as Application)
            .productId(tuloConfig["productId"] as? String ?: "")
            .level(LogLevel.VERBOSE)
            .build()
    }
}
