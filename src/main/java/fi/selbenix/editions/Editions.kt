/*
 * Builds and wires the editions SDK around one Context. Each public constructor stores its inputs
 * and calls init(), which synchronously sets up the issue catalog, networking, preference-backed
 * stores, library sync and the public provider objects. initialize() then runs performInit(),
 * which fetches the appconfig. Only when a config is present does it configure the ad manager,
 * distribution and entitlement services, the Maggio reader and the issue downloader, and then
 * signal isInitCompleted. updateFeed() waits on that signal, so feed updates start only after a
 * successful initialization. Storage is internal throughout, and several holders configured here
 * are process-wide singletons.
 */
package fi.selbenix.editions

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import fi.selbenix.ads.AdManager
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.KovenantInitializer
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.UiThreadTokenProvider
import fi.selbenix.common.appconfig.Appconfig
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.AppConfigUpdater
import fi.selbenix.editions.internal.DownloadedEditionsManagerImpl
import fi.selbenix.editions.internal.DownloadedEditionsProviderImpl
import fi.selbenix.editions.internal.EditionCoverProviderImpl
import fi.selbenix.editions.internal.EditionDisplayInfoProviderImpl
import fi.selbenix.editions.internal.EditionPresenterImpl
import fi.selbenix.editions.internal.EditionProductsProviderImpl
import fi.selbenix.editions.internal.EditionProviderImpl
import fi.selbenix.editions.internal.EditionUpdater
import fi.selbenix.editions.internal.EditionsDiskUsageProviderImpl
import fi.selbenix.editions.internal.EventSink
import fi.selbenix.editions.internal.JwtTokenProvider
import fi.selbenix.editions.internal.ads.AdManagerHolder
import fi.selbenix.editions.internal.ads.EpaperAdPlacementMode
import fi.selbenix.editions.internal.ads.getEpaperAdPlacementMode
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.entitlements.DistEntitlementsInitializer
import fi.selbenix.editions.internal.event.AnalyticsEventWriter
import fi.selbenix.editions.internal.io.AllIssuesLoader
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder
import fi.selbenix.editions.internal.io.DistUrlProvider
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.provider.EditionsListProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.service.LibrarySyncHolder
import fi.selbenix.editions.internal.service.MaggioPrivateApi
import fi.selbenix.editions.internal.service.SyncBroadcaster
import fi.selbenix.editions.internal.util.AdsPrivateApi
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.rxjava.subjects.SingleSubject

import java.util.Locale

/**
 * The private primary constructor leaves the lateinit fields unset. Instances come from the two
 * secondary constructors, which assign those fields and then call init().
 */
class Editions private constructor() {

    // MARK: - Private properties

    private val fsBackgroundExecutor = ExecutorPool.getFsExecutor()
    /**
     * CPU executor, passed only to the entitlements setup in performInit(). File-system work for
     * downloads and disk usage goes to fsBackgroundExecutor.
     */
    private val backgroundExecutor = ExecutorPool.getCpuExecutor()
    private val mainThreadExecutor = UiThreadExecutor

    /**
     * Succeeds once, at the end of a successful performInit(). initialize() checks hasValue() on
     * it to reject repeated calls. updateFeed() subscribes to it, so feed requests made before
     * initialization wait instead of running.
     */
    private val isInitCompleted = SingleSubject.create<Unit>()
    private lateinit var appId: String
    private lateinit var tokenProvider: TokenProvider
    private lateinit var preferences: SharedPreferences
    private var analyticsListener: AnalyticsListener? = null
    /**
     * Set only by the Application constructor. When it is null, performInit() never builds an
     * AdManager, and the cover provider's connectivity check reports the device as online.
     */
    private var application: Application? = null
    private lateinit var context: Context
    private lateinit var appconfigStore: AppconfigStore
    private lateinit var issuesEtagStore: IssuesEtagStore
    private lateinit var issuesHashStore: IssuesHashStore
    private lateinit var appConfigUpdater: AppConfigUpdater
    /**
     * Either supplied by the second constructor or created in performInit() from the appconfig's
     * richieAppId. performInit() fails if it is still null after that step.
     */
    private var adManager: AdManager? = null

    /**
     * Read at download time through the IssueDownloader ConfigProvider, so setConfiguration()
     * changes the zoom factor used by later downloads without reinitializing.
     */
    internal lateinit var configuration: EditionsConfiguration

    private lateinit var editionUpdater: EditionUpdater

    /**
     * Stays null until performInit() finds both an issue-list URL template and an org list in the
     * appconfig. LibrarySync reads it through a lambda, so it sees the current value at each call
     * rather than the null it had during init().
     */
    private var editionsListProvider: EditionsListProvider? = null

    /**
     * Holds the in-flight init subject, so overlapping performInit() calls share one appconfig
     * fetch. It is cleared again when that subject terminates.
     */
    private var initSubject: SingleSubject<Boolean>? = null

    // MARK: - Public properties

    lateinit var editionDisplayInfoProvider: EditionDisplayInfoProvider
        private set

    lateinit var editionProductsProvider: EditionProductsProvider
        private set

    lateinit var editionProvider: EditionProvider
        private set
    lateinit var editionCoverProvider: EditionCoverProvider
        private set

    lateinit var downloadedEditionsProvider: DownloadedEditionsProvider
        private set
    lateinit var downloadedEditionsManager: DownloadedEditionsManager
        private set

    lateinit var editionPresenter: EditionPresenter
        private set

    lateinit var editionsDiskUsageProvider: EditionsDiskUsageProvider
        private set


    // MARK: - Initialization

    constructor(
        appId: String,
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener?,
        application: Application,
        configuration: EditionsConfiguration = EditionsConfiguration(1.0f)
    ) : this() {
        this.appId = appId
        // The caller's provider is wrapped before it is stored. The JwtTokenProvider built in
        // performInit() therefore receives the wrapped instance.
        this.tokenProvider = UiThreadTokenProvider(tokenProvider)
        this.analyticsListener = analyticsListener
        this.application = application
        // init() and every provider receive this application context, not the Application itself.
        context = application.applicationContext
        this.configuration = configuration

        init()
    }

    constructor(
        appId: String,
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener?,
        context: Context,
        adManager: AdManager,
        configuration: EditionsConfiguration = EditionsConfiguration(1.0f)
    ) : this() {
        // In this variant the ad manager is supplied and application stays null. performInit()
        // therefore skips ad-manager creation, and cover loading always treats the network as
        // available.
        this.appId = appId
        this.tokenProvider = UiThreadTokenProvider(tokenProvider)
        this.analyticsListener = analyticsListener
        this.application = null
        this.context = context
        this.adManager = adManager
        this.configuration = configuration

        init()
    }

    /**
     * Runs synchronously from each constructor. It wires only local objects and holders;
     * everything that needs the appconfig waits for performInit().
     */
    private fun init() {
        KovenantInitializer.configureKovenant()

        // Every storage decision in this class resolves to internal storage, through this lambda
        // or a literal StorageOption.INTERNAL.
        val storageLocationProvider = { StorageOption.INTERNAL }
        // The catalog is registered in IssueCatalogHolder, and performInit() reads it back from
        // there. If that read returns null, initialization reports failure.
        val issueCatalog = IssueCatalogHolder.configure(
            AllIssuesLoader(
                context = context,
                mainThreadExecutor,
                ExecutorPool.getFsExecutor(),
                storageLocationProvider
            ) {
                // This callback clears the stored issue-list etag. issuesEtagStore is assigned a
                // few lines below, so the lambda works only if it is invoked after init() reaches
                // that assignment.
                issuesEtagStore.etag = null
            }
        )
        // This step does nothing when no analytics listener was given.
        configureAnalytics(issueCatalog)

        // Reuse the ad manager's networking when available, otherwise create a dedicated one
        val appdataNetworking = adManager?.let { AdsPrivateApi.appdataNetworking(it) }
            ?: AppdataNetworkingPrivateApi.createAppdataNetworking(context)
        // When an AdManager was supplied, its own networking instance is reused, so this limit of
        // 20 concurrent downloads applies to it as well.
        appdataNetworking.setMaxConcurrentDownloads(20)

        // These legacy preferences back both the etag and hash stores and are later passed to the
        // entitlements setup.
        preferences = AndroidVersionUtils.legacyPreferences(context)
        issuesEtagStore = IssuesEtagStore(preferences)
        issuesHashStore = IssuesHashStore(preferences)
        AppdataNetworkingHolder.INSTANCE.configure(appdataNetworking)

        LocaleContextHolder.configure(context, Locale.US)

        val broadcaster = SyncBroadcaster(LocalBroadcastManager.getInstance(context))
        // Must run before EditionUpdater is built, because that constructor pulls librarySync()
        // from this holder. Both connection-count lambdas return false, and no rate is set.
        LibrarySyncHolder.configure(
            context = context,
            issueCatalog = issueCatalog,
            broadcaster = broadcaster,
            maxConnectionCount = { false },
            maxConnectionCountWifi = { false },
            issuesEtagStore = issuesEtagStore,
            storageLocationProvider = storageLocationProvider,
            rate = null,
            executor = ExecutorPool.getFsExecutor(),
            editionsListProvider = { editionsListProvider }
        )

        // The appconfig lives in its own private preferences file. The same SharedPreferences
        // instance goes to both AppconfigStore and AppConfigUpdater.
        val sharedPreferences = context.getSharedPreferences("richie-editions-appconfig", Context.MODE_PRIVATE)
        appconfigStore = AppconfigStore(sharedPreferences)
        // The shared appdata networking instance fills both networking parameters.
        appConfigUpdater =
            AppConfigUpdater(
                context,
                appId,
                AppdataNetworkingHolder.INSTANCE.appdataNetworking,
                AppdataNetworkingHolder.INSTANCE.appdataNetworking,
                appconfigStore,
                sharedPreferences,
                NetworkStateProvider(context)
            )

        editionUpdater = EditionUpdater(context, LibrarySyncHolder.librarySync(), issueCatalog)

        editionDisplayInfoProvider = EditionDisplayInfoProviderImpl(issueCatalog)
        editionProductsProvider = EditionProductsProviderImpl(issueCatalog)
        editionProvider = EditionProviderImpl(issueCatalog)

        editionCoverProvider = EditionCoverProviderImpl(
            issueCatalog,
            appdataNetworking,
            context
        ) {
            // The check only has a ConnectivityManager when an Application was passed to the
            // constructor.
            val connectivityManager =
                application?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // With no Application or no ConnectivityManager, the chain yields null, and null !=
            // false is true. Only a definite false from the availability check makes covers treat
            // the device as offline.
            connectivityManager?.let {
                AndroidVersionUtils.isInternetConnectionAvailable(
                    it
                )
            } != false
        }

        downloadedEditionsProvider = DownloadedEditionsProviderImpl(issueCatalog)
        // Built after downloadedEditionsProvider because the presenter takes that provider as an
        // argument.
        editionPresenter = EditionPresenterImpl(context, issueCatalog, downloadedEditionsProvider)
        downloadedEditionsManager = DownloadedEditionsManagerImpl(
            context,
            downloadedEditionsProvider,
            issueCatalog,
            mainThreadExecutor,
            fsBackgroundExecutor
        )
        editionsDiskUsageProvider = EditionsDiskUsageProviderImpl(
            context,
            storageLocationProvider,
            mainThreadExecutor,
            fsBackgroundExecutor
        )
    }

    // MARK: - Public methods

    fun setConfiguration(configuration: EditionsConfiguration) {
        // Only the configuration field is replaced. Components read it lazily, so the new value
        // affects later downloads.
        this.configuration = configuration
    }

    /**
     * Repeated calls after success only log a warning; the completion is not invoked in that case.
     */
    fun initialize(completion: (success: Boolean) -> Unit) {
        if (isInitCompleted.hasValue()) {
            Log.warn { "Editions has already been initialized." }
            return
        }

        // completion receives false for any failed step in performInit() and true once every
        // holder is configured.
        performInit().subscribeBy { success ->
            completion(success)
        }
    }

    /**
     * Returns a subject that succeeds exactly once: false on the first failed step, or true after
     * full configuration.
     */
    private fun performInit(): SingleSubject<Boolean> {
        // A call made while a fetch is in flight gets the same subject instead of starting another
        // fetch.
        initSubject?.let { return it }

        val subject = SingleSubject.create<Boolean>()

        // The callback's own argument is ignored. Success depends on whatever appconfig the store
        // holds afterwards, so a config stored earlier still lets initialization proceed.
        appConfigUpdater.updateAppConfig { _ ->
            val appConfig = appconfigStore.appconfig
            if (appConfig == null) {
                subject.onSuccess(false)
                return@updateAppConfig
            }

            // Runs before the ad-manager checks, so the editions list provider is set even if
            // initialization later fails.
            configureEditionsListProvider(appConfig)

            // This branch runs only when no AdManager was supplied and an Application is
            // available.
            if (adManager == null) {
                application?.let { application ->
                    val richieAppId = appConfig.richieAppId
                    if (richieAppId == null) {
                        Log.error("richieAppId not found in appconfig, if you have an AdManager instance pass it to the Editions constructor.")
                        subject.onSuccess(false)
                        return@updateAppConfig
                    } else {
                        adManager = AdsPrivateApi.createAdManager(
                            application,
                            richieAppId,
                            StorageOption.INTERNAL,
                            AppdataNetworkingHolder.INSTANCE.appdataNetworking,
                            true
                        )
                        // Slot ads are enabled only on an AdManager created here, not on a
                        // supplied one.
                        adManager?.setUsesSlotAds()
                    }
                }
            }

            // A local copy gives a non-null smart cast for the rest of the callback.
            val adManager = adManager
            if (adManager == null) {
                Log.error("Unable to create AdManager.")
                subject.onSuccess(false)
                return@updateAppConfig
            }

            // Must precede configureMaggio(), which reads the ad manager back from
            // AdManagerHolder.
            AdManagerHolder.configure(adManager)

            // The final lambda supplies the issue-list URL, which is null when the appconfig lacks
            // one.
            DistributionServiceProvider.configure(
                issuesEtagStore,
                { null },
                { appConfig.serverName },
                AppdataNetworkingHolder.INSTANCE.appdataNetworking,
                ""
            ) {
                appConfig.editionsIssueListUrl?.toString()
            }

            // DistUrlProvider stays unconfigured when the appconfig has no server name.
            appConfig.serverName?.let { serverName ->
                DistUrlProvider.configure(serverName)
            }

            // The last argument is true only when the appconfig has a server name.
            DistEntitlementsInitializer.configure(
                null,
                null,
                { null },
                { null },
                null,
                null,
                null,
                null,
                null,
                AppdataNetworkingHolder.INSTANCE.appdataNetworking,
                JwtTokenProvider(tokenProvider),
                preferences,
                context,
                mainThreadExecutor,
                backgroundExecutor,
                appConfig.editionsIssueMetadataUrl,
                appConfig.serverName != null
            )

            val epaperAdPlacementMode = getEpaperAdPlacementMode(appConfig.epaperAdPlacementMode)
            // A missing crossword flag in the appconfig defaults to disabled.
            val enableCrosswords = appConfig.enableCrosswords ?: false

            configureMaggio(epaperAdPlacementMode, enableCrosswords)

            // The catalog registered in init() is read back here. A null result fails
            // initialization before the downloader is configured.
            val issueCatalog = IssueCatalogHolder.getIssueCatalog()
            if (issueCatalog == null) {
                subject.onSuccess(false)
                return@updateAppConfig
            }

            IssueDownloader.configure(
                context,
                StorageOption.INTERNAL,
                issueCatalog,
                object : IssueDownloader.ConfigProvider {
                    // Read on each call, so setConfiguration() affects later downloads.
                    override fun issueMaxZoomFactor(): Float {
                        return configuration.maxZoomFactor
                    }

                    // The key and IV come from the appconfig captured by this callback, not from
                    // the store at call time.
                    override fun dataEncryptionKey(): String? {
                        return appConfig.key
                    }

                    override fun dataEncryptionIv(): String? {
                        return appConfig.iv
                    }

                    override fun isDebug() = false

                    override fun isPreview() = false
                },
                object : IssueDownloader.EventListener {
                    // All download events are accepted without any action.
                    override fun onDownloadBegan(issueValues: ContentValues) {}
                    override fun onDownloadedIssueIsReadyToRead(issueValues: ContentValues) {}
                    override fun onDownloadCompleted(issueValues: ContentValues, downloadDurationMs: Long) {}
                    override fun onDownloadFailed(issueValues: ContentValues) {}
                    override fun onDownloadCancelled(issueValues: ContentValues) {}
                    override fun onDownloadResumed(issueValues: ContentValues) {}
                    override fun onProcessingStopped(issueValues: ContentValues) {}
                    override fun onProcessingResumed(issueValues: ContentValues) {}
                    override fun onProcessingCompleted(issueValues: ContentValues) {}
                },
                { _, _ -> },
                {}
            )

            // isInitCompleted is signalled before the result subject. Failure paths never signal
            // it, so updateFeed() calls keep waiting after a failed init.
            isInitCompleted.onSuccess(Unit)
            subject.onSuccess(true)
        }

        // If updateAppConfig called back synchronously, the subject has already succeeded here.
        // The doFinally subscription then clears initSubject at once.
        initSubject = subject
        subject.doFinally {
            initSubject = null
        }.subscribe()

        return subject
    }

    /**
     * Runs only after initialization succeeds. completion is called with true when the edition
     * update completes, never with false in this code.
     */
    fun updateFeed(completion: (success: Boolean) -> Unit) {
        isInitCompleted.subscribeBy {
            editionUpdater.updateEditions(onEditionsComplete = {
                completion(true)
            })
        }
    }

    // MARK: - Private methods

    private fun configureMaggio(epaperAdPlacementMode: EpaperAdPlacementMode, enableCrosswords: Boolean) {
        // Throws if no display is available, because the result is force-unwrapped.
        Maggio.configureInstance(AdManagerHolder.adManager(), AndroidVersionUtils.display(context)!!, context)
        // The flag passed is true only for the DYNAMIC placement mode.
        MaggioPrivateApi.injectPreplacedAdsMode(
            Maggio.getInstance(),
            epaperAdPlacementMode == EpaperAdPlacementMode.DYNAMIC
        )
        MaggioPrivateApi.injectEnableCrosswords(Maggio.getInstance(), enableCrosswords)
    }

    private fun configureAnalytics(issueCatalog: IssueCatalog) {
        // Without a listener, analytics is never configured.
        val analyticsListener = analyticsListener ?: return
        AnalyticsEventWriter.configure(true, EventSink(analyticsListener), issueCatalog)
    }

    private fun configureEditionsListProvider(appConfig: Appconfig) {
        // The provider is created only when both the URL template and the org list are present;
        // otherwise the field keeps its previous value.
        val editionsIssueListUrlTemplate = appConfig.editionsIssueListUrlTemplate ?: return
        val editionsOrgs = appConfig.editionsOrgs?.toList() ?: return
        editionsListProvider = EditionsListProvider(
            context = context,
            issueListUrlTemplate = editionsIssueListUrlTemplate,
            orgs = editionsOrgs,
            downloadQueue = AppdataNetworkingHolder.INSTANCE.appdataNetworking,
            editionsEtagStore = issuesEtagStore,
            editionsHashStore = issuesHashStore,
            executor = ExecutorPool.getFsExecutor(),
            storageLocationProvider = { StorageOption.INTERNAL }
        )
    }
}
