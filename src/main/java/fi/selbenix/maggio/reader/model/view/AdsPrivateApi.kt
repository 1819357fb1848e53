/*
 * Gives callers AdManager's internal flag, true while slot ads download.
 */
package fi.selbenix.maggio.reader.model.view

import fi.selbenix.ads.AdManager

object AdsPrivateApi {
    fun isDownloadingSlotAds(adManager: AdManager): Boolean {
        return adManager.isDownloadingSlotAds
    }
}
