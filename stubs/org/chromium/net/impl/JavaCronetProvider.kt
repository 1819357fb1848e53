// Stand-in for the Cronet implementation (only cronet-api is served): the provider that
// CronetEngine.Builder(Context) finds by this class name. Its engine hands openConnection to
// java.net; nothing else does real work.
package org.chromium.net.impl

import android.content.Context
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandlerFactory
import java.util.Date
import java.util.concurrent.Executor
import org.chromium.net.BidirectionalStream
import org.chromium.net.CronetEngine
import org.chromium.net.CronetProvider
import org.chromium.net.ExperimentalBidirectionalStream
import org.chromium.net.ExperimentalCronetEngine
import org.chromium.net.ExperimentalUrlRequest
import org.chromium.net.ICronetEngineBuilder
import org.chromium.net.UrlRequest

class JavaCronetProvider(context: Context) : CronetProvider(context) {
    override fun createBuilder(): CronetEngine.Builder = CronetEngine.Builder(JavaEngineBuilder())

    override fun getName(): String = PROVIDER_NAME_FALLBACK

    override fun getVersion(): String = VERSION

    override fun isEnabled(): Boolean = true

    internal companion object {
        const val VERSION = "113.5672.61"
    }
}

// Settings are accepted and ignored: connections are plain java.net ones.
internal class JavaEngineBuilder : ICronetEngineBuilder() {
    override fun addPublicKeyPins(hostName: String?, pinsSha256: MutableSet<ByteArray>?,
                                  includeSubdomains: Boolean, expirationDate: Date?): ICronetEngineBuilder = this
    override fun addQuicHint(host: String?, port: Int, alternatePort: Int): ICronetEngineBuilder = this
    override fun enableHttp2(value: Boolean): ICronetEngineBuilder = this
    override fun enableHttpCache(cacheMode: Int, maxSize: Long): ICronetEngineBuilder = this
    override fun enablePublicKeyPinningBypassForLocalTrustAnchors(value: Boolean): ICronetEngineBuilder = this
    override fun enableQuic(value: Boolean): ICronetEngineBuilder = this
    override fun enableSdch(value: Boolean): ICronetEngineBuilder = this
    override fun setExperimentalOptions(options: String?): ICronetEngineBuilder = this
    override fun setLibraryLoader(loader: CronetEngine.Builder.LibraryLoader?): ICronetEngineBuilder = this
    override fun setStoragePath(value: String?): ICronetEngineBuilder = this
    override fun setUserAgent(userAgent: String?): ICronetEngineBuilder = this
    override fun getDefaultUserAgent(): String = System.getProperty("http.agent") ?: "Java"
    override fun build(): ExperimentalCronetEngine = JavaCronetEngine()
}

internal class JavaCronetEngine : ExperimentalCronetEngine() {
    override fun openConnection(url: URL): URLConnection = url.openConnection()

    override fun shutdown() {}

    override fun getVersionString(): String = "Cronet/" + JavaCronetProvider.VERSION

    /**
     * Throws here for both start and stop, whereas Cronet's own fallback engine accepts net-log
     * calls and does nothing.
     */
    override fun startNetLogToFile(fileName: String?, logAll: Boolean) { unsupported() }
    override fun stopNetLog() { unsupported() }
    /**
     * Throws here, whereas Cronet's own fallback engine returns an empty array.
     */
    override fun getGlobalMetricsDeltas(): ByteArray = unsupported()
    override fun createURLStreamHandlerFactory(): URLStreamHandlerFactory = unsupported()
    /**
     * Throws here, unlike Cronet's own fallback engine, which builds URL requests that it runs
     * over HttpURLConnection.
     */
    override fun newUrlRequestBuilder(url: String?, callback: UrlRequest.Callback?,
                                      executor: Executor?): ExperimentalUrlRequest.Builder = unsupported()
    override fun newBidirectionalStreamBuilder(url: String?, callback: BidirectionalStream.Callback?,
                                               executor: Executor?): ExperimentalBidirectionalStream.Builder = unsupported()

    private fun unsupported(): Nothing = throw UnsupportedOperationException("Not available in the java.net engine")
}
