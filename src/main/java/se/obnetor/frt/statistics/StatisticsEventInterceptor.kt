/*
 * Lets a hook rewrite each event before StatisticsManager passes it to the services.
 */
package se.obnetor.frt.statistics

interface StatisticsEventInterceptor {
    fun onEvent(event: StatisticsEvent): StatisticsEvent
}
