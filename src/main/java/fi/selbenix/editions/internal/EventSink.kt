package fi.selbenix.editions.internal

import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsListener

// The app's listener is always called on the UI thread, in the order events were sent.
class EventSink(private val listener: AnalyticsListener) {
    fun send(event: AnalyticsEvent) {
        UiThreadExecutor.execute { listener.onAnalyticsEvent(event) }
    }
}
