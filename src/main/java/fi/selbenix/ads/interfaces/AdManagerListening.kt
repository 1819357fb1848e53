/*
 * Lets callers subscribe to and unsubscribe from slot-ad download notifications.
 */
package fi.selbenix.ads.interfaces

import fi.selbenix.ads.AdManager

interface AdManagerListening {
    fun addSlotListener(listener: AdManager.SlotListener)
    fun removeSlotListener(listener: AdManager.SlotListener)
}
