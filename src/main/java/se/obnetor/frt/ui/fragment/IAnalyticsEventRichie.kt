/*
 * Receives Editions AnalyticsEvent instances for the app to handle.
 */
package se.obnetor.frt.ui.fragment

import fi.selbenix.editions.AnalyticsEvent

interface IAnalyticsEventRichie {
    fun onEvent(event: AnalyticsEvent)
}
