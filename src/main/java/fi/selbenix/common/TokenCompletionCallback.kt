package fi.selbenix.common

// Delivers the token to the completion on the UI thread.
internal class TokenCompletionCallback(
    private val completion: (String) -> Unit
) : (String) -> Unit {

    override fun invoke(token: String) {
        // Always posts to the UI thread, even if the token arrives there already.
        UiThreadExecutor.execute { completion(token) }
    }
}
