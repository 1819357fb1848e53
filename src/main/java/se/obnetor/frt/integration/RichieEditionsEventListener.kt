/*
 * Receives the event type that a RichieEditionsEventManager notifies it with.
 */
package se.obnetor.frt.integration

interface RichieEditionsEventListener {
    fun updateAdapter(eventType: String?)
}
