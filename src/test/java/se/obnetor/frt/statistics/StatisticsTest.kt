/*
 * Runs the app's statistics path end to end against StandInServer, which collects each Tulo event
 * it receives as a JSON string in tuloEvents. The first test opens the main screen, downloads and
 * opens an issue, and pages through the reader, checking the module, downloaded, opened, navigate
 * and closed events. Other tests check the user section built from stored login data and a stub
 * Firebase sign-in, the user data that TuloEventInterceptor adds, and the errors
 * TuloProvider.provide raises for incomplete config. Because the first test changes the default
 * time zone, the @After method resets it.
 */
package se.obnetor.frt.statistics

import android.content.Context
import android.view.ViewGroup
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.zalvetix.mobile.epaper.richie.MainActivity
import com.zalvetix.mobile.epaper.richie.NORTH_DAILY_15
import com.zalvetix.mobile.epaper.richie.filledGrid
import com.zalvetix.mobile.epaper.richie.rowAt
import com.zalvetix.mobile.epaper.richie.waitUntil
import com.zalvetix.mobile.tulo.TuloProvider
import fi.selbenix.maggio.reader.ReaderActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.obnetor.iap.provisioning.backend.ProductValidity
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class StatisticsTest {
    /**
     * Waits until an event with this name has arrived, then returns the last one with that name,
     * so an event sent twice yields the newer copy.
     */
    private fun tuloEvent(name: String): JSONObject {
        waitUntil { StandInServer.tuloEvents.any { JSONObject(it).getString("event") == name } }
        return JSONObject(StandInServer.tuloEvents.last { JSONObject(it).getString("event") == name })
    }

    /**
     * Passing null restores the JVM's original default, undoing the Helsinki zone set in the first
     * test.
     */
    @After
    fun defaultTimeZone() = TimeZone.setDefault(null)

    @Test
    fun screenOpenDownloadAndReaderEventsReachTheTuloIntake() {
        StandInServer.start()
        // A zone away from UTC makes a local-time publishDate detectable below.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Helsinki"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("E-paper", tuloEvent("epaper_module").getJSONObject("data").getString("moduleTitle"))

        val grid = filledGrid(main)
        rowAt(grid, 1).button.performClick()
        assertEquals(NORTH_DAILY_15, tuloEvent("epaper_downloaded").getJSONObject("data").getString("editionId"))
        // Waits until the main activity has started another activity after the download click,
        // before clicking the row again.
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        rowAt(grid, 1).button.performClick()
        assertEquals(NORTH_DAILY_15, tuloEvent("epaper_opened").getJSONObject("data").getString("editionId"))

        val intent = shadowOf(main).nextStartedActivity
        val reader = Robolectric.buildActivity(ReaderActivity::class.java, intent).setup()
        val page = reader.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        // The first page shown sends one navigate event. After the click, a second event must
        // follow, and tuloEvent returns that newer one.
        waitUntil { StandInServer.tuloEvents.any { it.contains("epaper_navigate_to_page") } }
        page.performClick()
        waitUntil { StandInServer.tuloEvents.count { it.contains("epaper_navigate_to_page") } == 2 }
        val navigate = tuloEvent("epaper_navigate_to_page")
        assertEquals("2", navigate.getJSONObject("data").getString("pageNumber"))
        // The interceptor JSON-quotes the navigate attributes
        assertEquals("\"north-daily\"", navigate.getJSONObject("content").getJSONArray("keywords").getString(0))
        assertEquals("epaper-app_EPAPER", navigate.getString("productId"))
        // The publish date is the send time in UTC, whatever the device's time zone
        val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
        // The difference must stay under 2 minutes. Helsinki is 2 or 3 hours off UTC, about
        // 7,200,000 to 10,800,000 ms, so a local time labelled Z would fail this check.
        assertTrue(Math.abs(utc.parse(navigate.getJSONObject("content").getString("publishDate"))!!.time - System.currentTimeMillis()) < 120_000)
        page.performClick() // past the ad, to the second spread
        // The closed event is awaited only after the reader has been paused, stopped and
        // destroyed.
        reader.pause().stop().destroy()
        val closed = tuloEvent("epaper_closed").getJSONObject("data")
        assertEquals(NORTH_DAILY_15, closed.getString("issueGuid"))
        assertEquals("north-daily", closed.getString("productName"))
        assertEquals("north-daily-2-p2", closed.getString("pageAnalyticsId"))
    }

    @Test
    fun loggedInUserWithStoredProductsIsSetOnTheTracker() {
        StandInServer.start()
        val app = RuntimeEnvironment.getApplication()
        // north-weekly expired 1 minute ago. south-daily expired 7,200,000 ms (2 hours) earlier
        // than that, so a one-hour extension revives only north-weekly.
        val expired = System.currentTimeMillis() - 60_000
        app.getSharedPreferences("login", Context.MODE_PRIVATE).edit()
            .putString("userId", "reader-1")
            .putString("validProducts", Gson().toJson(listOf(ProductValidity("north-weekly", Date(expired)), ProductValidity("south-daily", Date(expired - 7_200_000)))))
            .commit()
        // The asserted paywayId "payway-7" is the part of this uid after the caret.
        FirebaseAuth.getInstance().signInForTest("account^payway-7")
        val config = mapOf("Tulo" to mapOf("organisationId" to "epaper-demo", "eventUrl" to "http://localhost:8089/tulo/event", "productId" to "epaper-app"))
        TuloService().init(app, config)
        // A throwaway "check" event, sent so that the user section attached by the initialized
        // tracker can be read back.
        TuloProvider.provideInstance()!!.trackEvent("check", null, null)
        val user = tuloEvent("check").getJSONObject("user")
        assertEquals("payway-7", user.getString("paywayId"))
        // Only what the hour's extension makes valid again is reported
        assertEquals(listOf("north-weekly"), user.getJSONArray("products").let { products -> List(products.length()) { products.getString(it) } })
    }

    @Test
    fun viewShowEventGetsItsUserDataSectionFromTheModuleId() {
        val event = StatisticsEvent.Builder().viewShow().viewName("viewShow").moduleId("epaper").moduleTitle("E-paper")
            .attribute("isPremium", "false").attribute("articleUUID", "a1").build()
        // The interceptor adds a hillaUserData attribute whose section is taken from the moduleId
        // "epaper".
        val userData = TuloEventInterceptor().onEvent(event).attributes["hillaUserData"] as TuloEventInterceptor.UserData
        assertEquals("epaper", userData.section)
    }

    @Test
    fun tuloConfigWithoutItsMapOrganisationOrEventUrlIsRefused() {
        val app = RuntimeEnvironment.getApplication()
        // Each incomplete config is paired with its expected message. provide must fail with a
        // NullPointerException carrying exactly that text.
        for ((config, message) in listOf(
            emptyMap<String, Any>() to "Tulo config cannot be null.",
            mapOf("Tulo" to mapOf("eventUrl" to "http://localhost:8089/tulo/event")) to "Tulo config needs to contain an organization.",
            mapOf("Tulo" to mapOf("organisationId" to "epaper-demo")) to "event url not found in config",
        )) {
            val error = runCatching { TuloProvider.provide(app, config) }.exceptionOrNull()
            assertTrue(error is NullPointerException && error.message == message)
        }
    }
}
