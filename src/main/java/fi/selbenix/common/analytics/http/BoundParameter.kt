package fi.selbenix.common.analytics.http

// A parameter added to every request, with a fixed value.
data class BoundParameter(
    val name: String? = null,
    val value: String? = null
)
