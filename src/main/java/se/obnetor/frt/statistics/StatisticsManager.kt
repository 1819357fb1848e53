/*
 * Acts as the process-wide statistics hub. init sets up each service with the shared config.
 * logEvent then runs every event through the interceptors in order and hands the result to all
 * services. Events logged before init are dropped with a warning.
 */
package se.obnetor.frt.statistics

import android.content.Context
import timber.log.Timber

class StatisticsManager private constructor() {
    // Null until init; services is written last so a reader that sees it also sees interceptors.
    @Volatile private var interceptors: List<StatisticsEventInterceptor> = emptyList()
    @Volatile private var services: List<StatisticsService>? = null

    fun init(
        context: Context,
        config: Map<String, Any>,
        services: List<StatisticsService>,
        interceptors: List<StatisticsEventInterceptor>
    ) {
        // Services are initialised before they are published, so none can receive an event before
        // its own init has run.
        services.forEach { it.init(context, config) }
        this.interceptors = interceptors.toList()
        this.services = services.toList()
    }

    fun logEvent(event: StatisticsEvent) {
        val services = services
        if (services == null) {
            Timber.w("Statistics not initialised, dropping event %s", event.eventName)
            return
        }
        // Each interceptor gets the previous one's output. With interceptors A then B, the
        // services receive B.onEvent(A.onEvent(event)).
        val intercepted = interceptors.fold(event) { current, interceptor -> interceptor.onEvent(current) }
        services.forEach { it.logEvent(intercepted) }
    }

    interface StatisticsService {
        val identifier: String
        fun init(context: Context, config: Map<String, Any>)
        fun logEvent(event: StatisticsEvent?)
        fun globalAttributesUpdated(globalAttributes: Map<String, Any>)
    }

    companion object {
        private val instance = StatisticsManager()

        @JvmStatic
        fun getInstance(): StatisticsManager = instance
    }
}
