/*
 * Callers ask the app for a token, saying why and what triggered the request; the completion gets
 * the token or null.
 */
package fi.selbenix.common.shared

interface TokenProvider {
    sealed class RequestReason {
        object NoToken : RequestReason()
        object NoAccess : RequestReason()
        object NoEntitlements : RequestReason()
    }

    enum class TokenRequestTrigger {
        DOWNLOAD,
        ENTITLEMENTS
    }

    fun token(reason: RequestReason, trigger: TokenRequestTrigger, completion: (String?) -> Unit)

    val hasToken: Boolean
}
