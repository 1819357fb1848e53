/*
 * Wraps an AppconfigDownload that fetches the app configuration for one app id. The constructor
 * configures UrlProvider and builds the download from the URL it then gives. updateAppConfig runs
 * that download and passes its success flag on.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.appconfig.AppconfigDownload
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.NetworkStateProvider

internal class AppConfigUpdater(
    context: Context,
    appId: String,
    downloadFactory: UrlDownloadFactory,
    downloadQueue: IUrlDownloadQueue,
    appconfigStore: AppconfigStore,
    preferences: SharedPreferences,
    networkStateProvider: NetworkStateProvider,
) {
    private val appconfigDownload: AppconfigDownload

    init {
        // This has to run before getAppconfigUrl below, because that URL is read from the setup
        // done here.
        UrlProvider.configure(context, appId)
        appconfigDownload = AppconfigDownload(
            UrlProvider.getAppconfigUrl(),
            downloadFactory,
            downloadQueue,
            appconfigStore,
            preferences,
            networkStateProvider,
        )
    }

    fun updateAppConfig(callback: (Boolean) -> Unit) {
        appconfigDownload.download { success -> callback(success) }
    }
}
