/*
 * Operations on the ad selection script: it picks an ad per slot as text, records whether ads
 * displayed, and exposes its state.
 */
package fi.selbenix.ads.interfaces

interface ISlotAdSelector {
    fun release()
    fun setState(state: String)
    fun enableAd(identifier: String)
    fun getAdList(): String?
    fun getAd(slot: String): String?
    fun adDidDisplay(adIdentifier: String, slotName: String)
    fun adDidNotDisplay(adIdentifier: String, slotName: String)
    fun getState(): String?
}
