/*
 * Forwards app statistics events to a Tulo engagement Tracker. init must run first. It fills the
 * lateinit config and tracker and sets the base product id. For a logged-in user it also reports
 * the names of stored products that are still valid after expired ones are revived, with an id
 * taken from the Firebase uid. logEvent resolves each event's name through two config maps and
 * fills the configured templates from the event attributes. It then hands off to trackTuloEvent,
 * which resets the product id and picks the tracker call by event name. Article payloads are built
 * from the event's nested "article" map.
 */
package se.obnetor.frt.statistics

import adeprimo.com.tuloengagetracker.Content
import adeprimo.com.tuloengagetracker.Tracker
import adeprimo.com.tuloengagetracker.User
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.zalvetix.mobile.tulo.TuloEvent
import com.zalvetix.mobile.tulo.TuloProvider
import com.zalvetix.mobile.tulo.TuloUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject
import se.obnetor.frtutilities.ktx.doOnActivityCreated
import se.obnetor.iap.provisioning.ProvisioningManagerProvider
import se.obnetor.iap.provisioning.backend.ProductValidity
import se.obnetor.iap.provisioning.store.KeyValueStore
import se.obnetor.iap.provisioning.store.SharedPreferenceStore
import timber.log.Timber

@Suppress("unused")
class TuloService : StatisticsManager.StatisticsService {
    /**
     * Set in init and used by every tracking call, so init has to run before logEvent or the
     * lateinit access throws.
     */
    private lateinit var tracker: Tracker
    private var user: User? = null
    /**
     * Parsed from the init config map: its tulo map supplies the base product id, and
     * eventTypeMapping and events drive logEvent.
     */
    private lateinit var tuloEventConfig: TuloEventConfig
    /**
     * Created on first use and shared by getProducts and putProducts.
     */
    private val productGson: Gson by lazy { Gson() }

    override val identifier: String
        get() = "Tulo"


    /**
     * Builds the config and tracker from the same map, then attaches a user only when a login
     * manager exists and reports a logged-in user.
     */
    override fun init(context: Context, config: Map<String, Any>) {
        tuloEventConfig = TuloEventConfig.fromMap(config)
        tracker = TuloProvider.provide(context, config)
        // The base id is set before the login check, so it is in place even when no user is
        // reported.
        tracker.setProductId(tuloEventConfig.tulo["productId"] as String?)
        val loggedInUser = ProvisioningManagerProvider.provide(context).loginManager()
        if (loggedInUser != null && loggedInUser.isUserLoggedIn() ) {
            val currentUser = Firebase.auth.currentUser
            val firebaseUid = currentUser?.uid
            // The uid is split on '^' and its second segment becomes the paywayId below; for
            // "abc^123" that is "123".
            val str = firebaseUid?.split("^")
            val prefs = context.applicationContext.getSharedPreferences("login", Context.MODE_PRIVATE)
            // Reads the stored list from the private "login" preferences; a corrupt entry is
            // cleared and yields null, so no user is set.
            val products = getProducts(SharedPreferenceStore(prefs))
            if( products != null && products.isNotEmpty()) {
                // Expired products are extended, and only those still valid then are reported,
                // by name.
                val updatedProducts =  products.reviveExpired().filter { it.validTo.after(Date()) }.map{
                    it.name
                }.toTypedArray()
                // A user is set whenever at least one product was stored, even if the name array
                // ends up empty because none is valid after revival.
                tracker.setUser(User.builder().paywayId(str?.get(1)).products(updatedProducts).build(), true)
            }
        }
        context.doOnActivityCreated { }
    }

    // Products that have already expired are extended by the given time.
    private fun Collection<ProductValidity>.reviveExpired(extensionTime: Long = TimeUnit.HOURS.toMillis(1)): List<ProductValidity> {
        val currentDate = Date()
        return map {
            if (it.validTo.before(currentDate)) {
                it.extend(extensionTime)
            } else {
                it
            }
        }
    }
    /**
     * A null list writes nothing; an empty list is stored as "[]", which is how getProducts clears
     * a corrupt entry.
     */
    private fun putProducts(store: KeyValueStore, products: List<ProductValidity>?) {
        if (products != null) {
            store.put("validProducts", productGson.toJson(products))
        }
    }
    /**
     * Same read as getProducts, but drops items whose validTo is not after now; null still means
     * nothing stored or unreadable.
     */
    private fun getValidProducts(store: KeyValueStore): List<ProductValidity>? {
        return getProducts(store)?.filter {
            it.validTo.after(Date())
        }
    }

    /**
     * Returns null when the validProducts key is absent, when the stored JSON is null, or when
     * parsing fails.
     */
    private fun getProducts(store: KeyValueStore): List<ProductValidity>? {
        val json = store.get("validProducts")
        return if (json != null) {
            try {
                // The TypeToken keeps the List element type, so Gson builds ProductValidity
                // objects rather than plain maps.
                val list: List<ProductValidity>? = this.productGson.fromJson(json, object : TypeToken<List<ProductValidity>>() {}.type)
                if (list != null) {
                    return list
                }
            } catch (e: JsonSyntaxException) {
                Timber.e(e, "Could not read products, removing them.")
                // Overwrites the bad entry with an empty list so later reads parse cleanly.
                putProducts(store, emptyList())
            }
            null
        } else {
            null
        }
    }

    /**
     * Resolves the name in two steps. First, eventTypeMapping may swap the event name for one
     * chosen by an attribute value. Then events must hold an entry for the resulting name, or
     * nothing is tracked. Example: mapping "click" with key "type" and {"a": "epaper_open"} turns
     * a click whose type is "a" into "epaper_open".
     */
    override fun logEvent(event: StatisticsEvent?) {
        val eventTypeMapping = tuloEventConfig.eventTypeMapping

        // Without type mappings the attributes are only collected and nothing is tracked
        if (eventTypeMapping == null || eventTypeMapping.isEmpty()) {
            val list = Bundle()
            event?.attributes?.forEach { (k, v) ->
                list.putString(k, if (v != null && v != "") "no data" else "missing data")
            }
            return
        }
        val eventMapping = eventTypeMapping[event?.eventName]
        val eventName = if (eventMapping != null) {
            val result = event!!.attributes[eventMapping.key]
            // An event whose mapped attribute is missing is dropped, not tracked under its own
            // name.
            if (result == null) {
                Timber.d("No mapping for $result")
                return
            }
            // Values absent from the mapping fall back to the original name; with type "b" in the
            // example above, the name stays "click".
            eventMapping.mapping[result] ?: event.eventName
        } else {
            event!!.eventName
        }
        if (eventName == null) {
            return
        }
        // Each template value of the matched entry is filled from the event attributes with
        // resolveMustache and keyed as in the config.
        val moduleMapping = tuloEventConfig.events
        if (moduleMapping != null) {
            val eventMapping = moduleMapping[eventName]
            if (eventMapping != null) {
                Log.d("TuloService","Tulo events new version eventMapping===>++++ "+ Gson().toJson(eventMapping)+"\n eventMapping.mapping "+Gson().toJson(eventMapping.mapping))

                val data = eventMapping.mapping
                val resolvedData = mutableMapOf<String, String>()
                data.forEach { (key, value) ->
                    resolvedData[key] = value.resolveMustache(event.attributes)
                }
                // TuloUtils.getEventName converts the name, and trackTuloEvent matches this
                // converted name against the TuloEvent values.
                trackTuloEvent( TuloUtils.getEventName(eventName),resolvedData, event)
            }
        }
    }

    /**
     * Builds the article payload for every event, even though only article events use it. It then
     * dispatches on the name; the product id is always reset first.
     */
    private fun trackTuloEvent(eventName: String, resolvedMapping: Map<String, String>, event: StatisticsEvent) {
        val jsonObject = JSONObject()
        val articleData = getArticleData(event)
        val articleObject = TuloUtils.getJSONObject(articleData)
        // The product id is set before every dispatch: "_EPAPER" for epaper events, else the base
        // id, so the suffix does not carry over to the next event.
        setProductId(eventName.startsWith("epaper_"))
        // Branches are tested in order and the first match wins; names matching none send nothing.
        if (eventName == TuloEvent.ARTICLEVIEW.event) {
            trackArticleView(articleObject)
        } else if (eventName == TuloEvent.ARTICLELISTVIEW.event) {
            trackArticleListView( eventName, event)
        } else if (eventName == TuloEvent.ARTICLELISTROWVIEW.event) {
            trackEventCommon( eventName, articleObject)
        }  else if (eventName == TuloEvent.EPAPERLIST.event) {
            // The resolved map becomes text through Map.toString, in the form {key=value, ...},
            // before TuloUtils.getJSONObject converts it.
            val epaperObject = TuloUtils.getJSONObject(resolvedMapping.toString())
            val epaperData = provideEpaperData(epaperObject)
            trackEventCommon(eventName, epaperData)
        }
        else if (eventName == TuloEvent.EPAPERMODULE.event || eventName == TuloEvent.EPAPEROPENED.event || eventName == TuloEvent.EPAPERCLOSED.event || eventName == TuloEvent.EPAPERDOWNLOADED.event) {
            trackEventCommon(eventName, TuloUtils.getJSONObject(resolvedMapping.toString()))
        }  else if (eventName == TuloEvent.EPAPERNAVIGATETOPAGE.event) {
            trackEpaperNavigateToPage(eventName, event, resolvedMapping)
        } else if (eventName == TuloEvent.PAGEVIEW.event) {
            // Page views send an empty JSON object, "{}".
            tracker.trackEvent(eventName, jsonObject.toString(), null)
        } else if (eventName == TuloEvent.VIEWSHOW.event) {
            trackEventViewShow(eventName, event, resolvedMapping)
        }
        else if (eventName == TuloEvent.SHOWNOTIFICATION.event) {
            // Notification events carry no payload; only the label differs: show, interaction,
            // activated or deactivated.
            trackArticleNotification("show")
        }
        else if (eventName == TuloEvent.OPENNOTIFICATION.event) {
            trackArticleNotification("interaction")
        }
        else if (eventName == TuloEvent.NOTIFICATIONACTIVATED.event) {
            trackArticleNotification("activated")
        }
        else if (eventName == TuloEvent.NOTIFICATIONDEACTIVATED.event) {
            trackArticleNotification("deactivated")
        }
        else if (eventName == TuloEvent.EPAPERLIST.event
            || eventName == TuloEvent.EPAPERNAVIGATETOPAGE.event
            || eventName == TuloEvent.EPAPERCLOSED.event
            || eventName == TuloEvent.EPAPERLIST.event
            || eventName == TuloEvent.EPAPEROPENED.event
            || eventName == TuloEvent.EPAPERDOWNLOADED.event
            || eventName == TuloEvent.EPAPERMODULE.event
        ) {
            setProductId(true)
        }

    }
    private fun trackArticleNotification(eventName: String) {
        tracker.trackArticleInteraction(eventName, null)
    }
    /**
     * Only the splash view is turned into an app-open event; any other view name sends nothing.
     */
    private fun trackEventViewShow(eventName: String, event: StatisticsEvent, resolvedMapping: Map<String, String>) {
        val viewName = event.attributes["viewName"]
        if (viewName == "splash") {
            tracker.trackEvent(TuloEvent.APPOPEN.event, null, null)
        }
    }

    /**
     * The epaper page content is attached to the tracker only for this one call.
     */
    private fun trackEpaperNavigateToPage(eventName: String, event: StatisticsEvent, resolvedMapping: Map<String, String>) {
        tracker.setContent(TuloUtils.setEpaperContent(event))
        tracker.trackEventWithContentData(
            eventName,
            TuloUtils.getJSONObject(resolvedMapping.toString()),
            null,  null, null,  null)
        // Cleared right after the call so the content set above is not left on the shared tracker
        // for the next event.
        tracker.setContent(null)
    }

    /**
     * Stores the text under "epaper" as a JSON string value, so the output is escaped text such as
     * {"epaper":"{...}"}, not a nested object.
     */
    private fun provideEpaperData(jsonObject: String): String {
        val epaperObj = JSONObject()
        return epaperObj.put("epaper", jsonObject).toString()
    }

    private fun trackEventCommon(eventName: String, jsonObj: String) {
        tracker.trackEvent(eventName, jsonObj, null)
    }

    private fun trackArticleListView( eventName: String, event: StatisticsEvent) {
        // Without a screen name no page view is tracked.
        val viewName = event.attributes["hillaArticleScreenName"]?.toString() ?: return
        // The screen name is sent as the page-view path with no further data.
        tracker.trackPageView(viewName, null, null, null)
    }

    private fun trackArticleView(jsonObj: String) {
        tracker.trackArticleView(jsonObj, null)
    }

    @Throws(JSONException::class)
    private fun trackTuloEvent2(eventName: String, resolvedMapping: Map<String, String>, event: StatisticsEvent) {
        Log.d("TuloService","Tulo getEventName(eventName)"+Gson().toJson(eventName)+" get name "+eventName)
        val `object` = JSONObject()
        val articleData = getArticleData(event)
        val articleObject = JSONObject(articleData)
        if (eventName == TuloEvent.ARTICLEVIEW.event) {
            tracker.trackArticleView(articleObject.toString(), null)
        } else if (eventName == TuloEvent.ARTICLELISTVIEW.event) {
            val viewName = event.attributes["hillaArticleScreenName"].toString()
            Log.d("Demo","Demo "+viewName)

            tracker.trackPageView("Test", null, null, null)
            tracker.trackPageView("/Test/TestEv", null, null, null)
        } else if (eventName == TuloEvent.ARTICLELISTROWVIEW.event) {
            tracker.trackEvent(eventName, articleObject.toString(), null)
        } else if (eventName == TuloEvent.EPAPERLIST.event) {
            val epaperObj = JSONObject()
            val epaperObject = JSONObject(resolvedMapping.toString())
            epaperObj.put("epaper", epaperObject)
            tracker.trackEvent(eventName, epaperObj.toString(), null)
        } else if (eventName == TuloEvent.EPAPERMODULE.event) {
            val object1 = JSONObject(resolvedMapping.toString())
            tracker.trackEvent(eventName, object1.toString(), null)
        } else if (eventName == TuloEvent.EPAPEROPENED.event) {
            val object1 = JSONObject(resolvedMapping.toString())
            tracker.trackEvent(eventName, object1.toString(), null)
        } else if (eventName == TuloEvent.EPAPERCLOSED.event) {
            val object2 = JSONObject(resolvedMapping.toString())
            tracker.trackEvent(eventName, object2.toString(), null)
        } else if (eventName == TuloEvent.EPAPERDOWNLOADED.event) {
            val object3 = JSONObject(resolvedMapping.toString())
            tracker.trackEvent(eventName, object3.toString(), null)
        } else if (eventName == TuloEvent.EPAPERNAVIGATETOPAGE.event) {
            tracker.setContent(TuloUtils.setEpaperContent(event))
            tracker.trackEventWithContentData(
                eventName,
                TuloUtils.getJSONObject(resolvedMapping.toString()),
                null,  null, null,  null)
            tracker.setContent(null)
        } else if (eventName == TuloEvent.PAGEVIEW.event) {
            tracker.trackEvent(eventName, `object`.toString(), null)
        } else if (eventName == TuloEvent.VIEWSHOW.event) {
            val viewName = event.attributes["viewName"]
            if (viewName == "splash") {
                tracker.trackEvent(TuloEvent.APPOPEN.event, null, null)
            } else {
                // Unlike trackTuloEvent, non-splash views here send the resolved mapping as an
                // event.
                val object1 = JSONObject(resolvedMapping.toString())

                tracker.trackEvent(eventName, object1.toString(), null)
            }
        }

    }

    @Throws(ParseException::class)
    private fun setEpaperContent(event: StatisticsEvent): Content {

        // Any?.toString() turns a missing attribute into the text "null" rather than failing.
        val productName = event.attributes.get("ProductName").toString()
        val productTag = event.attributes["ProductTag"].toString()

        return Content.builder().articleId(event.attributes.get("IssuePageNumber").toString()).type(event.attributes.get("PageAnalyticsID").toString()).authorId(arrayOf(productName)).keywords(arrayOf(productTag)).publishDate(convertDate(event.attributes.get("IssueName").toString())).build()
    }

    @Throws(ParseException::class)
    private fun convertDate(dateStr:String): Date? {
        val timeZone = TimeZone.getTimeZone("UTC")

        // The quoted 'Z' is a literal letter, not a zone offset; setting UTC next makes format and
        // parse agree.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'")
        dateFormat.setTimeZone(timeZone)
        // At 10:42:37 UTC the text ends in T10:42Z and parsing gives 10:42:00, so seconds and
        // milliseconds are dropped.
        val current: String = dateFormat.format(Date())
        return dateFormat.parse(current)
    }

    /**
     * true appends "_EPAPER" to the configured base id; false restores the plain base id.
     */
    private fun setProductId(type: Boolean) {

        if (type) {
            // With base id "abc" this sends "abc_EPAPER"; a missing base id gives "null_EPAPER",
            // because Kotlin's String?.plus prints null.
            tracker.setProductId((tuloEventConfig.tulo["productId"] as String?) + "_EPAPER")
        } else {
            tracker.setProductId(tuloEventConfig.tulo["productId"] as String?)

        }

    }


    /**
     * Reads the key from the event's "article" map and returns null when that attribute is not a
     * map or the value is not a String.
     */
    private fun getArticleAttribute(event: StatisticsEvent, key: String): String? {
        val article = event.attributes.get("article")
        return (article as? Map<*, *>)?.get(key) as? String
    }

    /**
     * Returns {"article": {...}} built from the nested article map; the tracker receives this
     * text.
     */
    private fun getArticleData(event: StatisticsEvent): String {
        val objectArticle = JSONObject()
        val obj = JSONObject()
        // JSONObject.put with a null value removes the key, so attributes that are absent or not
        // strings are left out of the output.
        obj.put("teaserImageWidth", getArticleAttribute(event, "teaserImageWidth"))
        obj.put("stories", getArticleAttribute(event, "stories"))
        obj.put("teaserLeadin", getArticleAttribute(event, "teaserLeadin"))
        obj.put("author", getArticleAttribute(event, "author"))
        obj.put("contentId", getArticleAttribute(event, "contentId"))
        obj.put("teaserImageUuid", getArticleAttribute(event, "teaserImageUuid"))
        obj.put("teaserHeadline", getArticleAttribute(event, "teaserHeadline"))
        obj.put("geometries", getArticleAttribute(event, "geometries"))
        obj.put("teaserImageCrop", getArticleAttribute(event, "teaserImageCrop"))
        obj.put("categories", getArticleAttribute(event, "categories"))
        obj.put("contentType", getArticleAttribute(event, "contentType"))
        obj.put("publicationDate", getArticleAttribute(event, "publicationDate"))
        obj.put("teaserImageHeight", getArticleAttribute(event, "teaserImageHeight"))
        obj.put("updatedDate", getArticleAttribute(event, "updatedDate"))
        // This and the next three keys copy fields under other names, taken from contentId,
        // teaserHeadline, subject and authorUUID.
        obj.put("articleId", getArticleAttribute(event, "contentId"))
        obj.put("title", getArticleAttribute(event, "teaserHeadline"))
        obj.put("section", getArticleAttribute(event, "subject"))
        obj.put("authorId", getArticleAttribute(event, "authorUUID"))
        // "true" in any letter case gives paid and locked; any other non-empty value gives free
        // and open; a missing or empty value sets neither key.
        if (!getArticleAttribute(event, "isPremium").isNullOrEmpty()) {
            if(getArticleAttribute(event, "isPremium").toBoolean()) {
                obj.put("type", "paid")
                obj.put("state", "locked")
            } else {
                obj.put("state", "open")
                obj.put("type", "free")
            }
        }
        objectArticle.put("article", obj)
        return objectArticle.toString()
    }

    /**
     * Only logs the attributes; nothing is passed to the tracker.
     */
    override fun globalAttributesUpdated(globalAttributes: Map<String, Any>) {
        Log.d("TuloService", "globalAttributesUpdated " + Gson().toJson(globalAttributes))
    }

}
