package fi.selbenix.editions.internal

import fi.selbenix.common.shared.TokenProvider

/**
 * Asks the app's token provider for the JWT that the distribution server reads.
 */
internal class JwtTokenProvider(private val tokenProvider: TokenProvider) {
    fun token(completion: (String?) -> Unit) {
        tokenProvider.token(TokenProvider.RequestReason.NoToken, TokenProvider.TokenRequestTrigger.DOWNLOAD, completion)
    }
}
