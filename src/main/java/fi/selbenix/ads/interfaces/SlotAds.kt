package fi.selbenix.ads.interfaces

interface SlotAds {
    // The flight's JSON text, or null when the slot gets no ad.
    fun nextFlightForSlot(slotName: String): String?
}
