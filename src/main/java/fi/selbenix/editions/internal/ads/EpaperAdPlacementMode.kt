package fi.selbenix.editions.internal.ads

enum class EpaperAdPlacementMode {
    // Ads are placed between pages at read time from the slot ads.
    DYNAMIC,
    // Ads come baked into the edition's pages.
    PREPLACED,
    NONE
}

// The appconfig's epaperAdPlacementMode; a missing or unknown value means preplaced.
fun getEpaperAdPlacementMode(value: String?): EpaperAdPlacementMode {
    return when (value?.lowercase()) {
        "dynamic" -> EpaperAdPlacementMode.DYNAMIC
        "none" -> EpaperAdPlacementMode.NONE
        else -> EpaperAdPlacementMode.PREPLACED
    }
}
