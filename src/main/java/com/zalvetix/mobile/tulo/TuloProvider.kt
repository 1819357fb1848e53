package com.zalvetix.mobile.tulo

import adeprimo.com.tuloengagetracker.Tracker
import android.content.Context

object TuloProvider {
    @Volatile private var tracker: Tracker? = null

    // Builds a tracker from the config each time, so a new config replaces the old tracker.
    fun provide(context: Context, config: Map<String, Any>): Tracker =
        TuloConfigProvider.fromMap(context, config).also { tracker = it }

    fun provideInstance(): Tracker? = tracker
}
