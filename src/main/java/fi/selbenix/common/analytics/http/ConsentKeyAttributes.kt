package fi.selbenix.common.analytics.http

// The attributes that may only be sent once the consent under key is given.
data class ConsentKeyAttributes(
    val key: String,
    val attributes: List<String>
)
