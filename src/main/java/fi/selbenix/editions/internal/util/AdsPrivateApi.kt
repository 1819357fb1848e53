/*
 * Exposes AdManager construction and its networking queue to Editions code, passing each argument
 * straight through unchanged.
 */
package fi.selbenix.editions.internal.util

import android.app.Application
import fi.selbenix.ads.AdManager
import fi.selbenix.common.StorageOption
import fi.selbenix.common.urldownload.URLDownloadQueue

object AdsPrivateApi {
    fun createAdManager(
        application: Application,
        richieAppId: String,
        storage: StorageOption,
        networking: URLDownloadQueue,
        usesDiskCache: Boolean
    ): AdManager {
        return AdManager(application, richieAppId, storage, networking, usesDiskCache)
    }

    /**
     * Returns the queue held in the manager's networking property.
     */
    fun appdataNetworking(adManager: AdManager): URLDownloadQueue {
        return adManager.networking
    }
}
