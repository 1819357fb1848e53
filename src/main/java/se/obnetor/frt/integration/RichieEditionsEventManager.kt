/*
 * Passes named events to listeners subscribed per event type, and updateFeed notifies every
 * listener subscribed to UPDATE_FEED. Subscription changes are synchronized. Listeners are called
 * on the notifying thread, outside the lock.
 */
package se.obnetor.frt.integration

class RichieEditionsEventManager {

    val events = Events()

    fun updateFeed() {
        events.notify(UPDATE_FEED)
    }

    class Events {
        /**
         * Keyed by event type. Null is a key of its own, separate from any named type.
         */
        private val listeners = HashMap<String?, MutableList<RichieEditionsEventListener>>()

        @Synchronized
        fun subscribe(eventType: String?, listener: RichieEditionsEventListener) {
            val list = listeners.getOrPut(eventType) { ArrayList() }
            // A fragment subscribes on every resume; one entry is enough.
            if (listener !in list) {
                list.add(listener)
            }
        }

        @Synchronized
        fun unsubscribe(eventType: String?, listener: RichieEditionsEventListener) {
            // Unsubscribing from an unknown type, or removing an absent listener, does nothing.
            listeners[eventType]?.remove(listener)
        }

        fun notify(eventType: String?) {
            // A copy, so a listener may unsubscribe while being called.
            val copy = synchronized(this) { listeners[eventType]?.toList() } ?: return
            copy.forEach { it.updateAdapter(eventType) }
        }
    }

    companion object {
        const val UPDATE_FEED = "updateFeed"
    }
}
