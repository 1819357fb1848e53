/*
 * Parses HttpAnalyticsConfiguration with plain Gson and checks its two lookups. consentKeys keeps
 * the order of the consent entries, and attributesForConsentKey returns the attributes of the
 * matching entry. Both lookups give empty lists, not null, for an unknown key or when the consent
 * array is missing from the JSON.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test

class HttpAnalyticsConfigurationTest {
    private fun parse(json: String) = Gson().fromJson(json, HttpAnalyticsConfiguration::class.java)

    @Test
    fun parsedConfigurationGivesConsentKeysAndTheAttributesOfEach() {
        val config = parse("""{"attributes_requiring_privacy_policy_consent_keys":[
            {"key":"analytics","attributes":["user_id"]},{"key":"ads","attributes":["device_id","location"]}]}""")
        assertEquals(listOf("analytics", "ads"), config.consentKeys)
        assertEquals(listOf("device_id", "location"), config.attributesForConsentKey("ads"))
        assertEquals(emptyList<String>(), config.attributesForConsentKey("marketing"))
    }

    @Test
    fun configurationWithoutConsentAttributesGivesNoKeysAndNoAttributes() {
        val config = parse("""{"events":{}}""")
        assertEquals(emptyList<String>(), config.consentKeys)
        assertEquals(emptyList<String>(), config.attributesForConsentKey("analytics"))
    }
}
