package fi.selbenix.ads

import android.app.Application
import fi.selbenix.ads.interfaces.AdManagerListening
import fi.selbenix.ads.interfaces.ISlotAdSelector
import fi.selbenix.ads.interfaces.SlotAds
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.tryCatch
import fi.selbenix.common.urldownload.URLDownloadQueue
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Downloads the slot ad selector script and hands out flights for named slots. The selector is
 * built and used on the UI thread only, so the script engine sees a single thread.
 */
class AdManager internal constructor(
    private val application: Application,
    private val richieAppId: String,
    // Kept for the callers' signature; the script is held in memory only.
    storage: StorageOption,
    internal val networking: URLDownloadQueue,
    usesDiskCache: Boolean
) : AdManagerListening, SlotAds {

    interface SlotListener {
        fun slotAdsDownloaded()
    }

    @Volatile
    internal var isDownloadingSlotAds = false
        private set

    @Volatile
    private var slotAdSelector: ISlotAdSelector? = null

    // A listener removes itself while being notified, so iteration runs over a snapshot.
    private val slotListeners = CopyOnWriteArrayList<SlotListener>()

    fun setUsesSlotAds() {
        if (isDownloadingSlotAds || slotAdSelector != null) {
            return
        }
        isDownloadingSlotAds = true
        val url = UrlProvider.getSlotAdsUrl(richieAppId)
        networking.enqueue(networking.makeDownload(url)) { download, success, error ->
            val script = if (success) String(download.downloadedBytes, Charsets.UTF_8) else null
            if (script == null) {
                Log.warn("Slot ads download failed: $url (HTTP ${download.httpStatusCode})", error)
            }
            UiThreadExecutor.execute {
                slotAdSelector = script?.let {
                    tryCatch { SlotAdSelector(it, GlobalParameterStore(application)) }
                }
                isDownloadingSlotAds = false
                // Listeners are told on failure too, so readers waiting for ads go on without
                // them.
                for (listener in slotListeners) {
                    listener.slotAdsDownloaded()
                }
            }
        }
    }

    override fun addSlotListener(listener: SlotListener) {
        slotListeners.add(listener)
    }

    override fun removeSlotListener(listener: SlotListener) {
        slotListeners.remove(listener)
    }

    override fun nextFlightForSlot(slotName: String): String? {
        val selector = slotAdSelector ?: return null
        val flight = selector.getAd(slotName)
        // The script stringifies a missing ad as "null".
        if (flight == null || flight == "null") {
            return null
        }
        val id = tryCatch {
            val json = JSONObject(flight)
            if (json.has("id") && !json.isNull("id")) json.get("id").toString() else null
        }
        if (id != null) {
            selector.adDidDisplay(id, slotName)
        }
        return flight
    }
}
