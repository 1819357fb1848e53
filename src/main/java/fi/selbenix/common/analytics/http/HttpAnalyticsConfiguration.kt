/*
 * Holds analytics settings filled in by Gson, with JSON keys mapped through SerializedName, and
 * derives privacy-consent key lookups from them.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.annotations.SerializedName
import java.util.HashMap

public class HttpAnalyticsConfiguration {
    @SerializedName("bound_parameters")
    var boundParameters: Array<BoundParameter>? = null
    var events: HashMap<String, Array<HttpAnalyticsEvent>>? = null
    @SerializedName("attributes_requiring_privacy_policy_consent_keys")
    var attributesRequiringPrivacyPolicyConsentKeys: Array<ConsentKeyAttributes>? = null

    val consentKeys: List<String>
        get() = attributesRequiringPrivacyPolicyConsentKeys?.map { it.key } ?: listOf()
        
    /**
     * Rebuilt on each read; for a duplicate key the last entry wins, and a null array gives an
     * empty map.
     */
    private val consentKeysMap: Map<String, List<String>>
        get() = attributesRequiringPrivacyPolicyConsentKeys?.map { it.key to it.attributes }?.toMap() ?: mapOf()

    fun attributesForConsentKey(key: String): List<String> = consentKeysMap[key] ?: emptyList()
}
