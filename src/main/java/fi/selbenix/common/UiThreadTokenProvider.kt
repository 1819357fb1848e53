/*
 * Starts the wrapped provider's token request on the UI thread; a null token travels as an empty
 * string and becomes null again, so both empty and null tokens reach completion as null.
 */
package fi.selbenix.common

import fi.selbenix.common.shared.TokenProvider

/**
 * Hands the wrapped provider's answers to the UI thread.
 */
internal class UiThreadTokenProvider(private val tokenProvider: TokenProvider) : TokenProvider {
    override fun token(
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        completion: (String?) -> Unit
    ) {
        val callback = TokenCompletionCallback { token -> completion(token.ifEmpty { null }) }
        UiThreadExecutor.execute {
            tokenProvider.token(reason, trigger) { token -> callback(token ?: "") }
        }
    }

    override val hasToken: Boolean
        get() = tokenProvider.hasToken
}
