/*
 * Keeps one RichieEditionsManager per app id, each wrapping an Editions instance that is built
 * with a JWT from RichieEditionsTokenManager and driven through a small state machine. getManager
 * creates and initializes a manager on its first request; init builds the token provider and the
 * analytics listener, creates the instance and starts updateFeed. updateFeed first initializes the
 * instance, then calls itself again to update the feed and fetch all edition ids, and finally
 * notifies richieEditionsEventManager. reloadFeed moves FEED_UPDATED back to INITIALIZED so that
 * the next updateFeed call fetches again.
 */
package se.obnetor.frt.integration

import android.app.Application
import android.content.Context
import android.util.Log
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsListener
import fi.selbenix.editions.Editions
import fi.selbenix.editions.EditionsConfiguration
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import se.obnetor.frt.model.RichieEditionsInfo
import se.obnetor.frt.ui.fragment.IAnalyticsEventRichie
import se.obnetor.frtutilities.ResourceManager
import se.obnetor.iap.provisioning.permission.PermissionManager
import timber.log.Timber

class RichieEditionsManager {
    /**
     * Assigned only in init, and only when the given context resolves to an Application.
     */
    lateinit var editionsInstance: Editions
    private var state = State.UNINITIALIZED
    /**
     * Set by the first init call, so init runs at most once per manager.
     */
    private val initialized : AtomicBoolean = AtomicBoolean()
    lateinit var iAnalyticsEventRichie : IAnalyticsEventRichie
    /**
     * Ids from the last successful fetch, emptied again when initialization fails.
     */
    var editionsIDArray: Array<UUID> = emptyArray()
    /**
     * This cache and richieEditionsInfoList are cleared when a fetch returns a different number of
     * editions than the previous non-empty fetch.
     */
    var productsListAndEditionsListMap: MutableMap<List<String>, MutableList<RichieEditionsInfo>> = mutableMapOf()
    var richieEditionsInfoList: MutableList<RichieEditionsInfo> = mutableListOf()
    val richieEditionsEventManager = RichieEditionsEventManager()
    var downloadedRichieEditionsInfoList: MutableList<RichieEditionsInfo> = mutableListOf()

    companion object {
        // One manager per app id
        private val editionsMap: MutableMap<String, RichieEditionsManager> = LinkedHashMap()

        // The context is used only the first time an appId is seen, so later calls with other
        // contexts get the same manager back.
        fun getManager(context: Context?, appId: String): RichieEditionsManager {
            val editionsManager: RichieEditionsManager
            if (editionsMap.containsKey(appId)) {
                editionsManager = editionsMap.getValue(appId)
            } else {
                editionsManager = RichieEditionsManager()
                editionsManager.init(context, appId)
                editionsMap[appId] = editionsManager
            }
            return editionsManager
        }
    }

    enum class State {
        UNINITIALIZED,
        INITIALIZING,
        INITIALIZED,
        UPDATING_FEED,
        FEED_UPDATED
    }

    private fun init(context: Context?, appId: String) {
        // getAndSet returns the previous value, so any call after the first returns here.
        if (initialized.getAndSet(true)) return

        val richieEditionsTokenManager = RichieEditionsTokenManager()

        val resourceManager = ResourceManager(context, "shared")

        val permissionManager = PermissionManager(resourceManager)

        // The products for the "epaper" permission become the token's ent claim, and a null result
        // becomes an empty list.
        val jwsToken = richieEditionsTokenManager.getToken(
            permissionManager.productsForPermission("epaper") ?: ArrayList()
        )

        Timber.d("RichieEditionsManager token ${if (jwsToken.isEmpty()) "missing" else "created"}")

        // The same jwsToken string, built once here, is handed out on every NoToken request, so it
        // keeps the exp set when init ran; NoAccess and NoEntitlements get null.
        val tokenProvider = object : TokenProvider {
            override fun token(
                reason: TokenProvider.RequestReason,
                trigger: TokenProvider.TokenRequestTrigger,
                completion: (String?) -> Unit
            ) {
                when (reason) {
                    is TokenProvider.RequestReason.NoToken -> completion(jwsToken)
                    is TokenProvider.RequestReason.NoAccess -> completion(null)
                    is TokenProvider.RequestReason.NoEntitlements -> completion(null)
                }
            }

            override val hasToken: Boolean
                get() = true
        }

        val analyticsListener = object: AnalyticsListener {
            override fun onAnalyticsEvent(event: AnalyticsEvent) {
                // Handle analytics event
                Log.d("Event","Event : ${event.name}")
                // Events that arrive before setAnalyticsListener has been called are only logged.
                if (this@RichieEditionsManager::iAnalyticsEventRichie.isInitialized) {
                    iAnalyticsEventRichie.onEvent(event)
                }
            }
        }

        // The safe cast yields null for a null context or a non-Application context, and then no
        // Editions instance is created.
        val application = context?.applicationContext as? Application
        val configuration =
            EditionsConfiguration(1.0f)
        application?.let { app ->
            // Create a new Editions instance
            editionsInstance = Editions(appId, tokenProvider, analyticsListener, app, configuration)
        }
        updateFeed()
    }

    fun updateFeed() {
        // Successful path: UNINITIALIZED to INITIALIZING to INITIALIZED, then the recursive call
        // moves on to UPDATING_FEED and FEED_UPDATED; calls made in INITIALIZING, UPDATING_FEED or
        // FEED_UPDATED do nothing.
        when (state) {
            State.UNINITIALIZED -> {
                state = State.INITIALIZING
                editionsInstance.initialize { success ->
                    if (success) {
                        Timber.i("Richie instance initialized.")
                        state = State.INITIALIZED
                        updateFeed()
                    } else {
                        Timber.e("Could not initialize richie instance.")
                        // Returning to UNINITIALIZED lets the next updateFeed call retry
                        // initialize.
                        state = State.UNINITIALIZED
                        editionsIDArray = emptyArray()
                    }
                }
            }
            State.INITIALIZED -> {
                state = State.UPDATING_FEED
                Log.d("Richi", "on resume called initialized")
                // Once initialized, update the feed
                editionsInstance.updateFeed { success ->
                    if (success) {
                        // Retrieve the list of available editions
                        editionsInstance.editionProvider.allEditions { editions ->
                            Timber.d("RichieEditionsFragment Updating feed")
                            // For example, 5 stored ids and 6 new editions clear both caches; the
                            // first fetch, with an empty array, or an equal count keeps them even
                            // if the ids differ.
                            if(editionsIDArray.isNotEmpty() && editionsIDArray.size != editions.size){
                                productsListAndEditionsListMap.clear()
                                richieEditionsInfoList.clear()
                            }
                            // The state changes before listeners are notified, so isFeedUpdated is
                            // already true inside their callbacks.
                            state = State.FEED_UPDATED
                            editionsIDArray = editions
                            richieEditionsEventManager.updateFeed()
                        }
                    } else {
                        Timber.d("RichieEditionsFragment failed to update feed")
                        // Falling back to INITIALIZED lets the next call retry only the feed
                        // update, without initializing again.
                        state = State.INITIALIZED
                    }
                }
            }
            else -> { /* Ignore other states */ }
        }
    }

    val isFeedUpdated: Boolean get() = state == State.FEED_UPDATED

    fun reloadFeed() {
        // Reset the feed updated state; before init or during an update the state stays
        if (state == State.FEED_UPDATED) state = State.INITIALIZED
    }

    fun subscribe(eventType: String?, eventListener: RichieEditionsEventListener) {
        // Listeners go to the event manager that updateFeed notifies after each successful fetch.
        richieEditionsEventManager.events.subscribe(eventType, eventListener)
    }

    fun unSubscribe(eventType: String?, eventListener: RichieEditionsEventListener) {
        richieEditionsEventManager.events.unsubscribe(eventType, eventListener)
    }

    fun setAnalyticsListener(iAnalyticsEventRichie: IAnalyticsEventRichie) {
        this.iAnalyticsEventRichie = iAnalyticsEventRichie
    }

    enum class ProductType(val tag: String) {
        PRODUCTS("products"),
        DOWNLOADED("downloaded")
    }
}
