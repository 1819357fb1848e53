/*
 * Keeps the networking queue, token provider, main-thread executor and server flag given to
 * configure, and answers whether a product is entitled by fetching the entitlements list with a
 * bearer token. configure must run before isEntitled, whose completion always goes through the
 * executor it sets.
 */
package fi.selbenix.editions.internal.entitlements

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.JsonParser
import fi.selbenix.common.Log
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.editions.internal.JwtTokenProvider
import fi.selbenix.editions.internal.io.DistUrlProvider
import java.util.concurrent.Executor

/**
 * Asks the distribution server which products the token entitles to.
 */
internal object DistEntitlementsInitializer {
    private var networking: URLDownloadQueue? = null
    /**
     * Also read by the package downloader for its bearer token; reading it before configure
     * throws.
     */
    lateinit var tokenProvider: JwtTokenProvider
        private set
    private lateinit var mainThreadExecutor: Executor
    private var usesDistServer = false

    /**
     * The leading hooks are for purchase and account integrations that this module does not use.
     */
    fun configure(
        purchaseHook: Any?,
        subscriptionHook: Any?,
        userIdProvider: () -> String?,
        accountIdProvider: () -> String?,
        receiptHook: Any?,
        restoreHook: Any?,
        paywallHook: Any?,
        consentHook: Any?,
        entitlementsListener: Any?,
        networking: URLDownloadQueue,
        tokenProvider: JwtTokenProvider,
        preferences: SharedPreferences,
        context: Context,
        mainThreadExecutor: Executor,
        backgroundExecutor: Executor,
        issueMetadataUrl: String?,
        usesDistServer: Boolean,
    ) {
        this.networking = networking
        this.tokenProvider = tokenProvider
        this.mainThreadExecutor = mainThreadExecutor
        this.usesDistServer = usesDistServer
    }

    /**
     * Completes on the UI thread; false when the server grants no entitlement to the product.
     */
    fun isEntitled(productTag: String?, completion: (Boolean) -> Unit) {
        val networking = networking
        val url = DistUrlProvider.entitlementsUrl()
        // Any missing piece answers false without a request, still posted so the completion never
        // runs synchronously.
        if (!usesDistServer || networking == null || url == null || productTag == null) {
            mainThreadExecutor.execute { completion(false) }
            return
        }
        tokenProvider.token { token ->
            val headers = token?.let { mapOf("Authorization" to "Bearer $it") } ?: emptyMap()
            networking.enqueue(networking.makeDownload(url, headers)) { download, success, error ->
                val entitled = success && try {
                    JsonParser.parseString(String(download.downloadedBytes)).asJsonObject
                        .getAsJsonArray("entitlements").any { it.asString == productTag }
                } catch (e: Exception) {
                    Log.error("could not read entitlements", e)
                    false
                }
                if (!success) Log.warn("entitlements request failed: ${download.httpStatusCode}", error)
                mainThreadExecutor.execute { completion(entitled) }
            }
        }
    }
}
