// Stand-in for the Tulo engage tracker library (not served): each tracked call POSTs one JSON
// object to the configured event URL.
package adeprimo.com.tuloengagetracker

import adeprimo.com.tuloengagetracker.utils.LogLevel
import android.app.Application
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject
import org.json.JSONTokener

class Tracker private constructor(
    private val organisationId: String,
    private val eventUrl: String,
    @Volatile private var productId: String?,
    private val level: LogLevel
) {
    @Volatile private var user: User? = null
    @Volatile private var content: Content? = null

    class TrackerBuilder(
        private val organisationId: String,
        private val eventUrl: String,
        @Suppress("unused") application: Application
    ) {
        private var productId: String? = null
        private var level: LogLevel = LogLevel.NONE

        fun productId(productId: String?): TrackerBuilder = apply { this.productId = productId }
        fun level(level: LogLevel): TrackerBuilder = apply { this.level = level }
        fun build(): Tracker = Tracker(organisationId, eventUrl, productId, level)
    }

    fun setProductId(productId: String?) {
        this.productId = productId
    }

    // Kept in memory only; persist is accepted for the callers' sake.
    fun setUser(user: User, persist: Boolean) {
        this.user = user
    }

    fun setContent(content: Content?) {
        this.content = content
    }

    fun trackEvent(eventType: String, data: String?, url: String?) {
        send(payload(eventType, data).putOpt("url", url))
    }

    fun trackEventWithContentData(eventType: String, data: String?, url: String?,
                                  referrer: String?, title: String?, contentData: String?) {
        send(payload(eventType, data)
            .putOpt("url", url)
            .putOpt("referrer", referrer)
            .putOpt("title", title)
            .putOpt("contentData", contentData?.let { parse(it) }))
    }

    fun trackPageView(url: String, referrer: String?, title: String?, data: String?) {
        send(payload("pageView", data)
            .put("url", url)
            .putOpt("referrer", referrer)
            .putOpt("title", title))
    }

    fun trackArticleView(data: String?, url: String?) {
        send(payload("articleView", data).putOpt("url", url))
    }

    fun trackArticleInteraction(interaction: String, data: String?) {
        send(payload("articleInteraction", data).put("interaction", interaction))
    }

    // Built on the caller's thread, so later setProductId/setContent calls don't change it.
    private fun payload(eventType: String, data: String?): JSONObject = JSONObject()
        .put("organisationId", organisationId)
        .put("productId", productId ?: JSONObject.NULL)
        .put("event", eventType)
        .put("data", data?.let { parse(it) } ?: JSONObject.NULL)
        .put("user", user?.toJson() ?: JSONObject.NULL)
        .put("content", content?.toJson() ?: JSONObject.NULL)

    // Text that is not JSON is sent as a plain string.
    private fun parse(text: String): Any =
        try { JSONTokener(text).nextValue() ?: text } catch (e: Exception) { text }

    private fun send(body: JSONObject) {
        val text = body.toString()
        executor.execute {
            try {
                val connection = URL(eventUrl).openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.connectTimeout = 10_000
                    connection.readTimeout = 10_000
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(text.toByteArray(Charsets.UTF_8)) }
                    val status = connection.responseCode
                    if (level <= LogLevel.DEBUG) Log.d(TAG, "sent ($status): $text")
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                if (level <= LogLevel.WARN) Log.w(TAG, "could not send: $text", e)
            }
        }
    }

    private companion object {
        const val TAG = "TuloTracker"

        // One thread for all trackers, so events reach the server in the order they were tracked.
        val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "tulo-tracker").apply { isDaemon = true }
        }
    }
}
