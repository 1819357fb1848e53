package com.zalvetix.mobile.epaper.richie

import android.net.Uri
import android.os.Looper
import android.os.Parcel
import com.google.gson.Gson
import com.smartadserver.android.library.ui.SASBannerView
import com.squareup.picasso.Downloader
import com.sun.net.httpserver.HttpServer
import com.zalvetix.mobile.ad.smartdisplay.AdWrapperView
import com.zalvetix.mobile.ad.smartdisplay.SmartDisplayAdProvider
import fi.selbenix.common.Guid
import fi.selbenix.common.PicassoCronetDownloader
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.networking.NetworkStateProvider
import io.jsonwebtoken.Jwts
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.obnetor.frt.integration.EditionsTokenKeyProvider
import se.obnetor.frt.integration.RichieEditionsTokenManager

/**
 * The README's library examples. Not part of the test run (no *Test name).
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ReadmeExamples {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun adView() {
        // The ad is described by two JSON objects: a site-level one carrying siteId, passed as the
        // second argument, and this per-slot one with the size and the page and format ids.
        val config = JSONObject("""{"width":300,"height":50,"pageId":2,"formatId":3}""")
        val view = SmartDisplayAdProvider.getView(context, JSONObject("""{"siteId":1}"""), config) as AdWrapperView
        shadowOf(Looper.getMainLooper()).idle() // the banner reports its load on the UI thread
        val banner = view.view as SASBannerView
        // Prints the wrapper's configured width next to the banner's actual and optimal heights,
        // so the README can compare them.
        println("ad: wrapper ${view.layoutParams.width}px wide, banner ${banner.layoutParams.height}px high (optimal ${banner.optimalHeight}px)")
        // This second call passes no site JSON and omits pageId, showing what getView gives back
        // in that case.
        println("ad without pageId: ${SmartDisplayAdProvider.getView(context, null, JSONObject("""{"formatId":3}"""))}")
    }

    @Test
    fun analyticsConfiguration() {
        val json = """{"attributes_requiring_privacy_policy_consent_keys":[{"key":"analytics","attributes":["user_id","device_id"]}]}"""
        val config = Gson().fromJson(json, HttpAnalyticsConfiguration::class.java)
        println("consent keys: ${config.consentKeys}, analytics: ${config.attributesForConsentKey("analytics")}")
    }

    @Test
    fun downloader() {
        // Port 0 lets the system pick a free port, which is read back from server.address. Only
        // /cover.png has a handler, and its declared length of 4 matches the four bytes written.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/cover.png") { it.sendResponseHeaders(200, 4); it.responseBody.use { b -> b.write(byteArrayOf(-119, 80, 78, 71)) } }
            start()
        }
        val base = "http://127.0.0.1:${server.address.port}"
        // create() sizes a disk cache, which is disk work: not on the main thread.
        val downloader = Executors.newSingleThreadExecutor().submit(Callable {
            PicassoCronetDownloader.create(context, NetworkStateProvider(context))
        }).get()
        // A policy value of 0 sets no network policy flags. The body is read in full and printed
        // as signed bytes.
        println("image: ${downloader.load(Uri.parse("$base/cover.png"), 0).inputStream.readBytes().toList()}")
        try {
            // No handler exists for this path, so the server answers 404 and load throws
            // Downloader.ResponseException.
            downloader.load(Uri.parse("$base/missing.png"), 0)
        } catch (e: Downloader.ResponseException) {
            println("missing image: ResponseException ${e.message}")
        }
        // stop(0) closes the server at once without waiting for exchanges to finish.
        server.stop(0)
    }

    @Test
    fun guid() {
        // newGuid can return null, hence the !!. The print shows that the upper-case input equals
        // its lower-case form and equals itself after the Parcel round trip.
        val guid = Guid.newGuid("ABC")!!
        val parcel = Parcel.obtain()
        parcel.writeParcelable(guid, 0)
        // The parcel must be rewound to position 0 before reading back what was just written.
        parcel.setDataPosition(0)
        val back = parcel.readParcelable<Guid>(Guid::class.java.classLoader)
        println("guid of ABC: $guid, equals guid of abc: ${guid == Guid.newGuid("abc")}, equal after a parcel: ${back == guid}")
    }

    @Test
    fun token() {
        // Only the private half of this 256-bit EC key pair is given to the token manager, as
        // base64 of its encoded form. The public half verifies the result.
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        // The provider is set on the class rather than on an instance, and it must be in place
        // before getToken runs.
        RichieEditionsTokenManager.tokenKeyProvider = object : EditionsTokenKeyProvider {
            override val privateKey = Base64.getEncoder().encodeToString(keys.private.encoded)
        }
        val token = RichieEditionsTokenManager().getToken(listOf("north-daily"))
        // parseClaimsJws checks the signature against the public key and throws on a mismatch, so
        // reaching the print means the token verified.
        val claims = Jwts.parserBuilder().setSigningKey(keys.public).build().parseClaimsJws(token).body
        // Both times are cut to whole seconds before subtracting, so the printed lifetime is in
        // whole seconds.
        println("token claims (verified): ent=${claims["ent"]}, exp-iat=${claims.expiration.time / 1000 - claims.issuedAt.time / 1000}s")
    }
}
