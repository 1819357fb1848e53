package fi.selbenix.editions.internal.service

import fi.selbenix.maggio.reader.Maggio

object MaggioPrivateApi {
    // Editions passes true for the dynamic placement mode.
    fun injectPreplacedAdsMode(maggio: Maggio, dynamic: Boolean) {
        maggio.dynamicAdPlacement = dynamic
    }

    fun injectEnableCrosswords(maggio: Maggio, enabled: Boolean) {
        maggio.crosswordsEnabled = enabled
    }
}
