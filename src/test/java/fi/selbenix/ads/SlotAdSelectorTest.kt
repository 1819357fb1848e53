/*
 * Checks SlotAdSelector, which runs the selection script read from stubs/data/ads/slotads.js,
 * together with the GlobalParameterStore the script reads and writes. The calls in the first test
 * must stay in order, because each getAd result and each state count depends on earlier calls. The
 * second test checks the store's max age on its own.
 */
package fi.selbenix.ads

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SlotAdSelectorTest {
    private val store = GlobalParameterStore(RuntimeEnvironment.getApplication())
    private val selector = SlotAdSelector(File("stubs/data/ads/slotads.js").readText(), store)

    /**
     * Returns null when getAd does. Otherwise it returns the id field of the returned ad JSON.
     */
    private fun adId(slot: String) = selector.getAd(slot)?.let { JSONObject(it).getString("id") }

    @Test
    fun selectorCallsReachTheScript() {
        assertEquals(4, JSONArray(selector.getAdList()).length())
        // The script rotates through the global parameter that the store keeps
        assertEquals("flight-red", adId("epaper"))
        assertEquals("flight-red", store.get("lastFlight"))
        assertEquals("flight-blue", adId("epaper"))
        selector.enableAd("flight-green")
        assertEquals("flight-green", adId("epaper"))
        // An unknown slot gives the text null, not a Kotlin null. Only after release does getAd
        // return a real null.
        assertEquals("null", selector.getAd("no-such-slot"))

        selector.adDidDisplay("flight-red", "epaper")
        selector.adDidNotDisplay("flight-blue", "epaper")
        val state = JSONObject(selector.getState()!!)
        assertEquals(1, state.getJSONObject("shown").getInt("epaper"))
        assertEquals(1, state.getJSONObject("notShown").getInt("epaper"))
        // setState replaces the shown and notShown counters, and getState reads the new values
        // back.
        selector.setState("""{"shown":{"epaper":5},"notShown":{}}""")
        assertEquals(5, JSONObject(selector.getState()!!).getJSONObject("shown").getInt("epaper"))

        selector.release()
        assertNull(selector.getAd("epaper"))
    }

    @Test
    fun globalParameterPastItsMaxAgeReadsAsAbsent() {
        store.set("fresh", "1", 60)
        // A max age of 0 makes the value stale at once, so get treats it as absent. The value set
        // with 60 is still returned.
        store.set("stale", "1", 0)
        assertEquals("1", store.get("fresh"))
        assertNull(store.get("stale"))
    }
}
