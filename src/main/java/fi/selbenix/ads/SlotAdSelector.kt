/*
 * Runs a JavaScript ad-selection script inside an embedded Duktape engine. Construction exposes
 * the global parameter store to the script as window, evaluates the script, then creates the
 * selector instance as. Each method quotes its string arguments with JSONObject.quote, evaluates a
 * call on as, and receives results as JSON strings. If the engine failed to load, or after
 * release, duktape is null and every call does nothing and returns null. Script exceptions in
 * these methods are logged and swallowed.
 */
package fi.selbenix.ads

import com.squareup.duktape.Duktape
import fi.selbenix.ads.interfaces.ISlotAdSelector
import fi.selbenix.ads.interfaces.ReadWriteKeyValueStore
import fi.selbenix.common.Log
import org.json.JSONObject

class SlotAdSelector(adSelectorJavascript: String, globalParameters: ReadWriteKeyValueStore) : ISlotAdSelector {
    /**
     * The script calls these as window.setRichieGlobalParams and window.richieGlobalParams, and
     * they are backed by the parameter store.
     */
    internal interface AdSelectorJavaInterface {
        fun setRichieGlobalParams(key: String, value: String, maxAge: Int)
        fun richieGlobalParams(key: String): String
    }

    /**
     * Catching Error rather than Exception covers failures in loading the native engine, which
     * leave duktape null.
     */
    private var duktape: Duktape? = try {
        Duktape.create()
    } catch (error: Error) {
        Log.error("Could not load Duktape. Slot ads are effectively disabled.")
        Log.error(error)
        null
    }

    init {
        // exposed to the script as "window", backed by the global parameter store
        val adSelectorJavaInterface = object : AdSelectorJavaInterface {
            override fun setRichieGlobalParams(key: String, value: String, maxAge: Int) {
                globalParameters.set(key, value, maxAge)
            }

            override fun richieGlobalParams(key: String): String {
                // A missing key reaches the script as an empty string, since the interface returns
                // a non-null String.
                return globalParameters.get(key) ?: ""
            }
        }
        // The order matters: window must exist before the script runs, and as can only be created
        // after adSelector is defined. Unlike the other methods, failures here propagate out of
        // the constructor.
        duktape?.set("window", AdSelectorJavaInterface::class.java, adSelectorJavaInterface)
        duktape?.evaluate(adSelectorJavascript)
        duktape?.evaluate("var as = adSelector.getInstance()")
    }

    /**
     * Releasing closes the engine and nulls it, so later calls do nothing and a second release is
     * harmless.
     */
    override fun release() {
        if (duktape != null) {
            duktape?.close()
            duktape = null
        }
    }

    override fun setState(state: String) {
        try {
            // quote turns the text into a JavaScript string literal, so for example a"b becomes
            // "a\"b", and the text cannot break out of the call.
            duktape?.evaluate("as.setState(${JSONObject.quote(state)})")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    override fun enableAd(identifier: String) {
        Log.debug { "Enabling ad: $identifier" }
        try {
            duktape?.evaluate("as.enableAd(${JSONObject.quote(identifier)})")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    override fun getAdList(): String? {
        var adList: String? = null
        try {
            // When duktape is null, the cast of null to String throws. That exception is caught,
            // so the method returns null.
            adList = duktape?.evaluate("JSON.stringify(as.getAdList())") as String
        } catch (e: Exception) {
            Log.error(e)
        }
        return adList
    }

    override fun getAd(slot: String): String? {
        Log.debug { "slot: $slot" }
        var ad: String? = null
        // For slot "top" this builds {"slotName":"top"}, which the script receives as an object
        // literal.
        val slotInfo = "{\"slotName\":${JSONObject.quote(slot)}}"
        try {
            val obj = duktape?.evaluate("JSON.stringify(as.getAd($slotInfo))")
            // let skips the cast when the result is null, so a missing engine yields null without
            // throwing.
            obj?.let {
                ad = it as String
            }
        } catch (e: Exception) {
            Log.error(e)
        }
        return ad
    }

    override fun adDidDisplay(adIdentifier: String, slotName: String) {
        Log.debug { "$adIdentifier, $slotName" }
        try {
            // Reports to the script that the ad was shown in the slot. adDidNotDisplay below
            // reports the opposite outcome in the same way.
            duktape?.evaluate("as.didShowAdForSlot(${JSONObject.quote(adIdentifier)}, ${JSONObject.quote(slotName)})")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    override fun adDidNotDisplay(adIdentifier: String, slotName: String) {
        Log.debug { "$adIdentifier, $slotName" }
        try {
            duktape?.evaluate("as.didNotShowAdForSlot(${JSONObject.quote(adIdentifier)}, ${JSONObject.quote(slotName)})")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    override fun getState(): String? {
        var state: String? = null
        try {
            // As in getAdList, a missing engine makes the cast throw, and the method then returns
            // null.
            state = duktape?.evaluate("JSON.stringify(as.getState())") as String
        } catch (e: Exception) {
            Log.error(e)
        }
        return state
    }
}
