package fi.selbenix.common.analytics.http

// One request sent for an analytics event.
data class HttpAnalyticsEvent(
    val url: String? = null,
    val method: String? = null,
    val parameters: Map<String, String>? = null
)
