/*
 * Distributes ad flights from a named slot across the spreads of an issue and reports completion
 * through a callback. The entry point skips the work when the issue has one spread or fewer, or
 * has no slot name. If slot ads are still downloading, it registers a listener that removes itself
 * and runs the distribution once the download ends. Otherwise it distributes at once. Every path
 * that does or skips the work ends in `onComplete`.
 */
package fi.selbenix.maggio.reader.model.view

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.AdManagerListening
import fi.selbenix.ads.interfaces.SlotAds
import fi.selbenix.common.Log
import fi.selbenix.maggio.reader.model.SlotAdInfo

object SlotAdProcessor {

    @JvmStatic
    fun processAdSlot(
        adManager: AdManager,
        issue: IssueViewModel,
        completionListener: CompletionListener
    ) {
        // The same object fills all three roles, so this overload only serves an `AdManager` that
        // also acts as the listener registry and the flight source.
        processAdSlot(adManager, adManager, adManager, issue, completionListener)
    }

    @JvmStatic
    fun processAdSlot(
        adManager: AdManager,
        adManagerListening: AdManagerListening,
        slotAds: SlotAds,
        issue: IssueViewModel,
        completionListener: CompletionListener
    ) {
        // Zero or one spread leaves no position between spreads for an ad, yet `onComplete` still
        // runs so the caller is not left waiting.
        if (issue.spreadCount() <= 1) {
            Log.debug("Not enough pages for slot ads.")
            completionListener.onComplete()
            return
        }

        val slotName = issue.adSlotName
        if (slotName == null) {
            completionListener.onComplete()
            return
        }

        if (AdsPrivateApi.isDownloadingSlotAds(adManager)) {
            adManagerListening.addSlotListener(slotListener(adManagerListening, issue, slotName, slotAds, completionListener))
        } else {
            performPageViews(issue, slotName, slotAds, completionListener)
        }
    }

    internal fun performPageViews(
        issue: IssueViewModel,
        slotName: String,
        slotAds: SlotAds,
        completionListener: CompletionListener
    ) {
        val infos = mutableListOf<SlotAdInfo>()

        // The final spread never gets an ad after it; this lookup needs at least one spread.
        val last = issue.getSpread(issue.spreadCount() - 1)
        for (spread in issue.spreads) {
            if (spread.noAdsAfter() || spread == last) {
                continue
            }
            Log.debug { "Calling pageViewDidOccur for slot '$slotName', spread index: ${spread.indexInIssue}" }

            // Each eligible spread asks for the next flight, so the slot's flight sequence
            // advances once per spread. A null result leaves that position empty, but later
            // spreads still ask.
            val flight = slotAds.nextFlightForSlot(slotName)
            if (flight != null) {
                Log.debug { "Got flight: $flight" }
                // The ad goes after the spread, so a spread at index 2 yields position 3.
                infos.add(SlotAdInfo(flight, spread.indexInIssue + 1))
            }
        }
        // All infos are added in one batch, which may be empty.
        issue.addSlotInfos(infos)
        completionListener.onComplete()
    }

    interface CompletionListener {
        fun onComplete()
    }

    // Waits for the slot ads download to finish before distributing the flights.
    private fun slotListener(
        adManagerListening: AdManagerListening,
        issue: IssueViewModel,
        slotName: String,
        slotAds: SlotAds,
        completionListener: CompletionListener
    ) = object : AdManager.SlotListener {
        override fun slotAdsDownloaded() {
            adManagerListening.removeSlotListener(this)
            performPageViews(issue, slotName, slotAds, completionListener)
        }
    }

}
