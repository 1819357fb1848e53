/*
 * Shows a grid of e-paper editions from RichieEditionsManager and lets the user download, open and
 * cancel them. In the downloaded-only configuration it also lets the user select and delete them.
 * onCreate reads the module and "core" configs, gets the manager and routes its analytics events
 * into StatisticsManager. onCreateView builds the grid layout and CustomAdapter, and onResume
 * either shows the feed at once or subscribes to "updateFeed" so that updateAdapter later calls
 * setEditions. Download state is split between the downloads map of cancel handles and
 * progressTracker, which the adapter reads per edition and which is emptied once every entry in it
 * is idle.
 */
package se.obnetor.frt.ui.fragment

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.Gson
import com.zalvetix.mobile.epaper.richie.R
import com.zalvetix.mobile.epaper.richie.databinding.EpaperRichieFragmentBinding
import com.zalvetix.mobile.tulo.TuloEvent
import com.zalvetix.mobile.tulo.TuloProvider

import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsEventId
import fi.selbenix.editions.DownloadProgressListener

import java.util.ArrayList
import java.util.HashMap
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import se.obnetor.frt.config.RichieEditionsConfig
import se.obnetor.frt.config.RichieEditionsConfigWrapper
import se.obnetor.frt.config.RichieEditionsProvider
import se.obnetor.frt.config.RichieEditionsProviderWrapper
import se.obnetor.frt.integration.RichieEditionsDataProvider
import se.obnetor.frt.integration.RichieEditionsEventListener
import se.obnetor.frt.integration.RichieEditionsManager
import se.obnetor.frt.model.RichieEditionsInfo
import se.obnetor.frt.moduleinterface.BaseModule
import se.obnetor.frt.statistics.StatisticsEvent
import se.obnetor.frt.statistics.StatisticsManager
import se.obnetor.frt.utils.Utils
import se.obnetor.frtutilities.ConfigManager
import se.obnetor.iap.epaper.ui.CustomAdapter
import se.obnetor.iap.epaper.ui.IOnItemClickListener
import se.obnetor.iap.theme.Theme
import se.obnetor.iap.theme.ktx.theme

import timber.log.Timber

/**
 * This instance listens for feed updates (updateAdapter), adapter item taps (onClick(Int),
 * onDeleteItem) and selection-bar button taps (onClick(View)), so all three kinds of callback act
 * on the same fragment state.
 */
class RichieEditionsFragment : BaseModule(), RichieEditionsEventListener, IOnItemClickListener, View.OnClickListener {

    /**
     * setAdapter creates a new adapter on each onCreateView. The field is null until then, which
     * is why most uses go through safe calls.
     */
    public var adapter: CustomAdapter? = null
    var adapterDownloadCustom: CustomAdapter? = null

    lateinit var binding: EpaperRichieFragmentBinding
    private lateinit var richieConfig: RichieEditionsConfig
    private lateinit var richieEditionsProvider : RichieEditionsProvider
    private lateinit var richieEditionsManager: RichieEditionsManager
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Per-edition download state that the adapter reads through issueProgressMap. Download
     * callbacks and cancel write entries, openIssue removes one, and purgeTracker empties the
     * whole map once every entry is idle.
     */
    val progressTracker = HashMap<UUID, CustomAdapter.IssueViewModel>()
    private lateinit var onItemClick: View.OnClickListener
    /**
     * Cancel handles for downloads still running, keyed by edition. A key here makes a second tap
     * on an undownloaded edition cancel its download instead of starting another one.
     */
    val downloads = HashMap<UUID, Cancelable>()
    private val editionsDataProvider = RichieEditionsDataProvider()
    private var latestIssueTapped: UUID? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // richieConfig.type chooses the grid layout in setAdapter, the feed reload in
        // refreshEpaper and the empty-state handling in showNoDownloadEpaperView.
        richieConfig = getModuleConfig(RichieEditionsConfigWrapper::class.java).richieEditions

        // The editions provider comes from the shared "core" config, and its appId picks which
        // manager instance getManager returns.
        richieEditionsProvider = ConfigManager.getInstance(context).getConfig("core", RichieEditionsProviderWrapper::class.java).richieEditionsProvider
        richieEditionsManager = RichieEditionsManager.getManager(context, richieEditionsProvider.appId)
        // Every analytics event raised by the editions library goes through filterEvent. Only two
        // event ids become statistics events; the rest are only debug-logged.
        richieEditionsManager.setAnalyticsListener(
                object : IAnalyticsEventRichie {
                    override fun onEvent(event: AnalyticsEvent) {
                        Log.d("Event ", "Event 9999")
                        Log.d("filterEvent", "filterEvent inside richie" + Gson().toJson(event.parameters))
                        filterEvent(event)
                    }
                }
        )

        // The page view is logged only on a fresh creation and not on recreation from saved state,
        // so a rotation is not counted as a second view.
        if (savedInstanceState === null) {
            StatisticsManager.getInstance().logEvent(
                    StatisticsEvent.Builder()
                            .viewShow()
                            .moduleId(moduleIdentifier.toString())
                            .moduleName(moduleName)
                            .moduleTitle(moduleTitle)
                            .viewName("epaperPageView")
                            .event("epaperPageView")
                            .build()
            )
        }
    }

    /**
     * Maps library events to statistics events and passes the event's parameters as attributes.
     * For example, EVENT_DID_NAVIGATE_TO_PAGE becomes view and event "epaperNavigateToPage". Any
     * other name matches no branch and logs nothing beyond the debug line.
     */
    private fun filterEvent(event: AnalyticsEvent) {
        Log.d("TuloService filterEvent","filterEvent" + Gson().toJson(event.parameters) + " event.name " + event.name)
        when (event.name) {
            AnalyticsEventId.EVENT_DID_NAVIGATE_TO_PAGE -> {
                logStatisticsEvent("epaperNavigateToPage", event.parameters,"epaperNavigateToPage")
            }
            AnalyticsEventId.EVENT_DID_DESTROY_READING_ACTIVITY -> {
                logStatisticsEvent("epaperClosed",  event.parameters, "epaperClosed")
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = EpaperRichieFragmentBinding.inflate(inflater, container, false)
        // The spinner stays visible until setEditions delivers a list on the main thread.
        binding.issuesLoadingProgress.visibility = View.VISIBLE
        // Pull-to-refresh rebuilds the list from the manager's current data. setEditions turns the
        // refreshing indicator off itself.
        binding.swipeRefreshLayout.setOnRefreshListener { setEditions() }
        // Change animations are turned off so frequent progress-driven item changes do not
        // cross-fade. The !! requires the grid to have an animator at this point.
        binding.issuesGrid.itemAnimator!!.also {
            (it as SimpleItemAnimator).supportsChangeAnimations = false
        }
        // This must run before the adapter calls below, because setAdapter replaces the adapter
        // field.
        setAdapter(binding)

        adapter?.setConfigType(richieConfig.type)
        TuloProvider.provideInstance()
        // The theme is a delegated property and is applied to the root view before the view is
        // returned.
        val theme: Theme by theme()

        return binding.root.apply { theme.apply(this) }
    }
    /**
     * This overload copies a whole attribute map and is used for the library events forwarded by
     * filterEvent.
     */
    private fun logStatisticsEvent(viewName:String,  attributesMap: Map<String,String>,eventName:String) {
        StatisticsManager.getInstance().logEvent(
                StatisticsEvent.Builder()
                        .viewShow()
                        .moduleId(moduleIdentifier.toString())
                        .moduleName(moduleName)
                        .moduleTitle(moduleTitle)
                        .viewName(viewName)
                        .attributes(attributesMap)
                        .event(eventName)
                        .build()
        )
        Log.d(" TuloService", "filterEvent logStatisticsEvent====>")
    }

    /**
     * This single-attribute variant is used for open and download events, always with the key
     * "editionId".
     */
    private fun logStatisticsEvent(viewName: String,   attributeKey :String, attributeValue :String, eventName: String) {
        StatisticsManager.getInstance().logEvent(
                StatisticsEvent.Builder()
                        .viewShow()
                        .moduleId(moduleIdentifier.toString())
                        .moduleName(moduleName)
                        .moduleTitle(moduleTitle)
                        .viewName(viewName)
                        .attribute(attributeKey, attributeValue)
                        .event(eventName)
                        .build()
        )
    }

    /**
     * For the products type the feed is reloaded first. If the manager then reports an updated
     * feed, the list is set at once. Otherwise an update is requested and this fragment
     * subscribes, so updateAdapter runs when the update arrives. onPause and onStop drop the
     * subscription.
     */
    private fun refreshEpaper(){
        Log.d("RichieEditionFragment", "onResume  RichieEditionFragment")
        if(richieConfig.type==RichieEditionsManager.ProductType.PRODUCTS.tag){
            richieEditionsManager.reloadFeed()
        }
        if (richieEditionsManager.isFeedUpdated) {
            setEditions()
        } else {
            richieEditionsManager.updateFeed()
            richieEditionsManager.subscribe("updateFeed", this)
        }
    }
    override fun onResume() {
        super.onResume()
        refreshEpaper()
    }

    override fun onPause() {
        super.onPause()
        richieEditionsManager.unSubscribe("updateFeed", this)
    }

    /**
     * Picks one of three grid layouts by config type, then builds CustomAdapter with lambdas that
     * read this fragment's download state. The products type keeps the screen-based span count
     * with a full-row first item. The downloaded type gets two equal columns. Every other case,
     * including products whose module title equals MODULE_NAME_NAKOISLEHDET, gets the six-span
     * layout.
     */
    private fun setAdapter(binding: EpaperRichieFragmentBinding) {
        binding.issuesGrid.layoutManager = getLayoutManager()
        // Products with that module title fail this test and also fail the DOWNLOADED test, so
        // they fall through to the six-span branch.
        if(richieConfig.type==RichieEditionsManager.ProductType.PRODUCTS.tag && !moduleTitle.equals(MODULE_NAME_NAKOISLEHDET)) {
            (binding.issuesGrid.layoutManager as GridLayoutManager).setAutoMeasureEnabled(false)
            // The first item spans the whole row
            (binding.issuesGrid.layoutManager as GridLayoutManager).spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (position == 0) {
                        // Returning the full span count makes item 0 fill the row; with 3 spans,
                        // item 0 takes 3 of 3.
                        Utils.ScreenSize.spanCount(activity)
                    } else {
                        1
                    }
                }
            }
        }else if (richieConfig.type== RichieEditionsManager.ProductType.DOWNLOADED.tag) {
            // Only the downloaded configuration shows the selection bar with its remove, select
            // and delete controls.
            binding.frameSelection.visibility=View.VISIBLE
            binding.issuesGrid.layoutManager = GridLayoutManager(context, 2).also {
                it.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        return 1
                    }
                }
            }
        }else{
            // Two half-width items, then one full-width item, then thirds
            binding.issuesGrid.layoutManager = GridLayoutManager(context, 6).also {
                it.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // Positions from 3 onward keep this default of 2 of 6 spans, which places
                        // three items per row.
                        var size = 2
                        when (position) {
                            0 -> size = 3
                            1 -> size = 3
                            2 -> size = 6
                        }
                        return size
                    }
                }
            }
        }
        // The adapter starts with an empty list, and setEditions fills it later.
        val list: MutableList<RichieEditionsInfo> = ArrayList<RichieEditionsInfo>()

        val issueSelectedListener: (UUID, Int) -> Unit = { issueId, position ->
            onIssueSelected(issueId, position)
        }

        val deleteIssueListener: (UUID, Int) -> Unit = { issueId, position ->
            onDeleteIssue(issueId, position)
        }

        // The lambda checks the library's downloaded set on every call, so the adapter sees
        // finished downloads and deletions without keeping its own list.
        val isIssueDownloaded: (UUID) -> Boolean = { issueId ->
            richieEditionsManager.editionsInstance.downloadedEditionsProvider.downloadedEditions().contains(issueId)
        }

        // Returns null for editions with no tracked download state.
        val issueProgressMap: (UUID) -> CustomAdapter.IssueViewModel? = { issueId ->
            progressTracker[issueId]
        }

        val provideImageUrlForIssue = richieEditionsManager.editionsInstance.editionCoverProvider
        val displayInfoProvider = richieEditionsManager.editionsInstance.editionDisplayInfoProvider

        val editionsDiskUsageProvider = richieEditionsManager.editionsInstance.editionsDiskUsageProvider

        adapter = CustomAdapter(context, list, issueSelectedListener, deleteIssueListener, isIssueDownloaded, issueProgressMap, provideImageUrlForIssue, displayInfoProvider, editionsDiskUsageProvider,activity)
        // Pending animations are ended and the change duration is set to 0 so progress-driven item
        // changes do not animate. The cast requires the grid's animator to be a
        // DefaultItemAnimator.
        binding.issuesGrid.itemAnimator?.apply {
            endAnimations()
        }
        ( (binding.issuesGrid.itemAnimator) as DefaultItemAnimator).supportsChangeAnimations = false
        binding.issuesGrid.itemAnimator?.changeDuration=0
        binding.issuesGrid.adapter = adapter
        // listener() must run before setListener because it initialises the lateinit onItemClick.
        // Reading onItemClick earlier would throw UninitializedPropertyAccessException.
        listener(binding)
        adapter?.setListener(onItemClick)
        adapter?.setModuleTitle(moduleTitle)
        adapter?.setItemClickListener(this)
        adapter?.setRichieManager(richieEditionsManager)
    }

    private fun getLayoutManager(): GridLayoutManager {
        return GridLayoutManager(context, Utils.ScreenSize.spanCount(activity))
    }

    /**
     * Drives the selection bar. Close goes back to showing only Remove and clears all marks.
     * Remove shows Delete, Select all and Close. Select all swaps in Deselect all and marks every
     * item. Deselect all swaps Select all back and clears the marks.
     */
    override fun onClick(v: View?) {
        if (v == binding.tvClose) {
            manageViewVisibility(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE)
            selectDisselectView(binding.issuesGrid, false)
        } else if (v == binding.tvRemove) {
            manageViewVisibility(View.GONE, View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE)
        } else if (v == binding.tvDisSelectAll) {
            manageViewVisibility(View.GONE, View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE)
            selectDisselectView(binding.issuesGrid, false)
        } else if (v == binding.tvDelete) {
            // On an empty list the tap does nothing, and the bar stays in selection mode.
            if (adapter!!.list.size > 0) {
                adapter?.deleteSelection(richieEditionsManager)
                manageViewVisibility(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE)
            }
        } else if (v == binding.tvSelectAll) {
            manageViewVisibility(View.GONE, View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE)
            selectDisselectView(binding.issuesGrid, true)
        }
    }

    /**
     * Marks or unmarks every edition through the adapter. It then makes Delete enabled and red
     * when selecting, or disabled and gray when clearing. On an empty list Delete keeps its
     * previous state.
     */
    private fun selectDisselectView(issuesGrid: RecyclerView, select: Boolean) {
        adapter?.selectAllEdition(binding.issuesGrid, select);
        if (adapter!!.list.size > 0) {
            if (select) {
                binding.tvDelete.isEnabled = true
                binding.tvDelete.isClickable = true
                binding.tvDelete.setTextColor(Color.RED)
            } else {
                binding.tvDelete.isEnabled = false
                binding.tvDelete.isClickable = false
                binding.tvDelete.setTextColor(Color.GRAY)
            }
        }
    }

    /**
     * Sets all five selection-bar buttons in one call. Callers pass View visibility constants in
     * the order remove, delete, select all, deselect all, close.
     */
    private fun manageViewVisibility(viewRemove: Int, viewDelete: Int, viewSelectAll: Int, viewDisSelectAll: Int, viewClose: Int) {
        binding.tvRemove.visibility = viewRemove
        binding.tvDelete.visibility = viewDelete
        binding.tvSelectAll.visibility = viewSelectAll
        binding.tvDisSelectAll.visibility = viewDisSelectAll
        binding.tvClose.visibility = viewClose
    }

    private fun listener(binding: EpaperRichieFragmentBinding) {
        binding.tvClose.setOnClickListener(this)
        binding.tvDelete.setOnClickListener(this)
        binding.tvRemove.setOnClickListener(this)
        binding.tvDisSelectAll.setOnClickListener(this)
        binding.tvSelectAll.setOnClickListener(this)
        // Item taps routed through onItemClick only re-evaluate the empty-state view.
        onItemClick = View.OnClickListener { showNoDownloadEpaperView() }
    }

    /**
     * A tap on a downloaded edition opens it and logs "epaperOpened". A tap on an edition with a
     * running download cancels that download. Any other tap starts a download.
     */
    private fun onIssueSelected(editionId: UUID, position: Int) {
        if (richieEditionsManager.editionsInstance.downloadedEditionsProvider.downloadedEditions().contains(editionId))  {
            openIssue(editionId, position)
            logStatisticsEvent("epaperOpen",
                    "editionId",
                    editionId.toString(),
                    "epaperOpened"
            )
            latestIssueTapped = editionId

        }  else {
            // work has been enqueued to download this issue. Maybe this is someone clicking on it to stop it?
            if (downloads.containsKey(editionId)) {
                // user wants to stop download
                val cancelable = downloads[editionId]
                cancelable?.cancel()
                downloads.remove(editionId)
                // The entry is overwritten with an idle state (not downloading, 0%) instead of
                // being removed, and purgeTracker decides whether to clear it. If another download
                // is still busy, the entry stays and the adapter sees this edition as stopped.
                progressTracker[editionId] = CustomAdapter.IssueViewModel(false, 0, false)
                purgeTracker()

            } else {
                downloadIssue(editionId, position)
            }
        }
    }

    /**
     * Logs only when TuloProvider.provideInstance() returns non-null; the provided instance is not
     * otherwise used. The event string picks which statistics event is logged, and the only call
     * here passes EPAPERDOWNLOADED.
     */
    private fun trackTuloEvent(event: String,editionId: UUID) {
        TuloProvider.provideInstance()?.let{tulo ->
            if (event == TuloEvent.EPAPEROPENED.event ) {
                      logStatisticsEvent("epaperOpen",
                        "editionId",
                        ""+editionId,
                        "epaperOpened"
                )
            } else if (event == TuloEvent.EPAPERDOWNLOADED.event) {
                    logStatisticsEvent("epaperDownloaded",
                        "editionId",
                        ""+editionId,
                        "epaperDownloaded"
                )
            }
        }
    }


    /**
     * Deletes only editions the library reports as downloaded, and refreshes the given position in
     * the completion callback. For an undownloaded edition the call does nothing.
     */
    private fun onDeleteIssue(editionId: UUID, position: Int) {
        if (richieEditionsManager.editionsInstance.downloadedEditionsProvider.downloadedEditions().contains(editionId)) {
            richieEditionsManager.editionsInstance.downloadedEditionsManager.deleteEdition(editionId) {
                adapter?.refresh(position)
            }
        }
    }

    /**
     * The completion callback removes the edition from progressTracker and tries a purge. A
     * non-null argument is an error whose name is shown in a toast.
     */
    private fun openIssue(editionId: UUID, position: Int) {
        // The fragment's context is null once it is detached, so the context is read once and
        // checked before use.
        val context = context;
        if (context != null) {
            richieEditionsManager.editionsInstance.editionPresenter.openEdition(editionId, context) {
                progressTracker.remove(editionId);
                purgeTracker()
                if (it != null) {
                    Toast.makeText(context, "Error opening edition ${it.name}", Toast.LENGTH_LONG).show()
                }
            }
        } else {
            // The screen was left; the view's application context still shows the toast.
            Toast.makeText(binding.root.context.applicationContext, "Open issues context is null", Toast.LENGTH_LONG).show()
        }
    }

    private fun downloadIssue(editionId: UUID, position: Int) {
        // The preparing spinner is shown before the download call returns, so the row reacts to
        // the tap at once.
        updateIssuePrepareProgressBar(true, position)
        val cancelable = richieEditionsManager.editionsInstance.editionPresenter.downloadEdition(
                editionId,
                downloadProgressListener = object : DownloadProgressListener {

                    override fun editionWillStartDownload(editionId: UUID) {
                        progressTracker[editionId] = CustomAdapter.IssueViewModel(true, 0, false)
                        updateIssuePrepareProgressBar(true, position)
                    }

                    override fun editionDownloadProgress(editionId: UUID, progress: Float, willBePreparedForPresentationAfterDownloadCompleted: Boolean, downloadedBytes: Long, contentLength: Long) {
                        // progress is a fraction, so 0.42f gives 42. The entry stays marked as
                        // downloading while progress is below 1.0.
                        val percentage = (progress * 100).toInt()
                        progressTracker[editionId] = CustomAdapter.IssueViewModel(progress < 1.0f, percentage, willBePreparedForPresentationAfterDownloadCompleted)
                        updateIssuePrepareProgressBar(false, position)
                        updateIssueDownloadProgressBar(position, progress,downloadedBytes)
                        // toInt truncates, so 0.999f gives 99 and logs nothing; only a callback
                        // that reaches exactly 100 logs the download.
                        if(percentage==100){
                            trackTuloEvent(TuloEvent.EPAPERDOWNLOADED.event,editionId)
                        }
                    }

                    override fun editionDidDownload(editionId: UUID) {
                        // With both flags false and -1 percent, purgeTracker counts the edition as
                        // idle.
                        progressTracker[editionId] = CustomAdapter.IssueViewModel(false, -1, false)
                        editionsDataProvider.updateDownloadedEditionsList(richieEditionsManager, richieConfig, richieEditionsProvider.downloadLimit,editionId)
                        // The finished edition opens automatically only when it is the only entry
                        // in progressTracker. With two downloads running together, each completion
                        // sees two entries, so neither opens on its own.
                        if (progressTracker.size==1){
                            openIssue(editionId, position)
                        }
                        downloads.remove(editionId)
                        purgeTracker()
                    }

                    override fun editionDidFailWithNoEntitlements(editionId: UUID) {

                    }

                    // The toast uses the application context from the binding. Removing the
                    // download handle makes a later tap start a fresh download. A progress of -0.1
                    // gives -10 percent, which is not above 0, so the row's percentage frame is
                    // hidden.
                    override fun editionDidFailDownload(editionId: UUID, cause: Exception?) {
                        Timber.d("richie download failed")
                        Timber.d(cause?.stackTraceToString())
                        val errorMessage = cause?.message ?: "unknown error downloading issue"
                        Toast.makeText(binding.root.context.applicationContext, errorMessage, Toast.LENGTH_LONG).show()
                        progressTracker[editionId] = CustomAdapter.IssueViewModel(false, -1, false)
                        downloads.remove(editionId)
                        updateIssueDownloadProgressBar(position, -.1f,0)
                        updateIssuePrepareProgressBar(false, position)
                    }
                })

        // The handle is stored only when it is non-null. The edition is then marked as downloading
        // at 0% so the adapter shows it at once.
        if (cancelable != null) {
            downloads[editionId] = cancelable
            progressTracker[editionId] = CustomAdapter.IssueViewModel(true, 0, false)
        }
    }

    private fun purgeTracker() {
        // The map is cleared only when every entry is idle. For example, one finished entry (-1)
        // beside one at 40% still downloading leaves both in place. An empty map also counts as
        // all done.
        val allDone = progressTracker.all { !it.value.isProcessing && !it.value.isDownloading }
        if (allDone) {
            progressTracker.clear()
        }
    }

    private fun updateIssueDownloadProgressBar(position: Int, progress: Float,downloadedBytes:Long) {
        // This returns null when the row is not currently laid out, and then nothing is updated.
        val viewHolder = binding.issuesGrid.findViewHolderForAdapterPosition(position)

        if (viewHolder != null) {
            val progressInPercent = (progress * 100).toInt()
            // Zero and negative progress hide the percentage frame instead of showing a bar.
            if(progressInPercent>0) {
                (viewHolder as CustomAdapter.ViewHolder).let {
                    it.downloadProgressBar.apply {
                        visibility = View.VISIBLE
                        setProgress(progressInPercent)
                    }
                    it.framePercentage.apply {
                        visibility = View.VISIBLE
                    }
                    it.tvDownloadPercentage.apply {
                        // The amount downloaded so far in kB, by integer division. For example, 42%
                        // with 5120 bytes shows "42%" followed by 5kB.
                        text = "${progressInPercent}%"+"\t\t\t"+"${downloadedBytes/1024}"+"kB"
                    }
                    // At 100% the bar and the percentage frame are hidden, and the button switches
                    // to the downloaded label.
                    if (progressInPercent == 100) {
                        it.downloadProgressBar.visibility = View.GONE
                        it.framePercentage.visibility=View.GONE
                        it.button.apply {
                            text = resources.getString(R.string.txt_epaper_downloaded)
                        }

                    }
                }
            }else{
                (viewHolder as CustomAdapter.ViewHolder).let {
                    it.framePercentage.apply {
                        visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * The button is always set to the processing label, even when this call hides the spinner, as
     * it does after a failed download.
     */
    private fun updateIssuePrepareProgressBar(isVisible: Boolean, position: Int) {
        val viewHolder = binding.issuesGrid.findViewHolderForAdapterPosition(position)
        if (viewHolder != null) {
            (viewHolder as CustomAdapter.ViewHolder).let {
                it.prepareProgressBar.apply {
                    visibility = if (isVisible) View.VISIBLE else View.GONE
                }
                it.button.apply {
                    text = resources.getString(R.string.txt_epaper_processing)
                }
            }
        }
    }

    /**
     * The manager calls this for the "updateFeed" subscription made in refreshEpaper.
     */
    override fun updateAdapter(eventType: String?) {
        Log.d("Richi", "updateAdapter called")
        setEditions()
    }

    /**
     * Builds the list on a background dispatcher, then on the main thread hands it to the adapter,
     * hides the loading spinner and updates the empty-state view.
     */
    private fun setEditions() {
        if (binding.swipeRefreshLayout.isRefreshing) {
            binding.swipeRefreshLayout.isRefreshing = false;
        }

        GlobalScope.launch(Dispatchers.Default) {
            var editions = editionsDataProvider.getEditionsInfoList(richieEditionsManager, richieConfig)

            launch(Dispatchers.Main) {
                // Nothing to show once the screen has been left.
                if (!isAdded) return@launch
                adapter?.setEditions(editions)
                binding.issuesLoadingProgress.visibility = View.GONE;
                showNoDownloadEpaperView()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Unsubscribes again, just as onPause does.
        richieEditionsManager.unSubscribe("updateFeed", this)
    }

    override fun onAppBarPressed() {

    }

    override fun onBackPressed(): Boolean {
        return false
    }

    override fun shouldDisplayToolbar(): Boolean {
        return true;
    }

    /**
     * The adapter calls this when an item is tapped in selection mode; it toggles that item.
     */
    override fun onClick(position: Int) {
        val issuesGrid = binding.issuesGrid
        selectDisSelectViewOnPosition(issuesGrid, position)
    }

    override fun onDeleteItem() {
        showNoDownloadEpaperView()
    }

    /**
     * Flips isSelected on the tapped item and shows or hides its gradient overlay. Deselecting
     * disables Delete first, and the loop re-enables it if any item is still selected, so Delete
     * ends up enabled exactly when at least one item is selected. The !! requires the tapped row
     * to be laid out.
     */
    private fun selectDisSelectViewOnPosition(issuesGrid: RecyclerView, position: Int) {
        val viewHolder = issuesGrid.findViewHolderForAdapterPosition(position)
        val listInfo: List<RichieEditionsInfo> = adapter?.list!!
        if (listInfo[position].isSelected) {
            listInfo[position].isSelected = false
            (viewHolder!! as CustomAdapter.ViewHolder).frameGradient.visibility = View.GONE
            binding.tvDelete.isEnabled = false
            binding.tvDelete.isClickable = false
            binding.tvDelete.setTextColor(Color.GRAY)
        } else {
            listInfo[position].isSelected = true
            (viewHolder!! as CustomAdapter.ViewHolder).frameGradient.visibility = View.VISIBLE
        }

        for (info in adapter!!.list) {
            if (info.isSelected) {
                binding.tvDelete.isEnabled = true
                binding.tvDelete.isClickable = true
                binding.tvDelete.setTextColor(Color.RED)
            }
        }

    }
    /**
     * For the downloaded type, an empty list shows the message and disables Remove (gray), while a
     * non-empty list hides the message and enables Remove (blue). For the products type, an empty
     * list hides the grid and shows the message. Any other type leaves these views unchanged.
     */
    fun showNoDownloadEpaperView(){
        if (richieConfig.type==RichieEditionsManager.ProductType.DOWNLOADED.tag) {
            binding.tvNoDownload.text=resources.getString(R.string.txt_no_downloaded_epaper_found)
            if (adapter!!.list.size==0){
                binding.tvRemove.isClickable=false
                binding.tvRemove.isEnabled=false
                binding.tvRemove.isLongClickable=false
                binding.tvNoDownload.visibility=View.VISIBLE
                binding.tvRemove.setTextColor(Color.GRAY)
            }else{
                binding.tvRemove.isClickable=true
                binding.tvRemove.isEnabled=true
                binding.tvRemove.isLongClickable=true
                binding.tvNoDownload.visibility=View.GONE
                binding.tvRemove.setTextColor(Color.BLUE)
            }
        }else if (richieConfig.type==RichieEditionsManager.ProductType.PRODUCTS.tag) {
            binding.tvNoDownload.text=resources.getString(R.string.txt_no_epaper_found)
            if (adapter!!.list.size==0){
                binding.tvNoDownload.visibility=View.VISIBLE
                binding.issuesGrid.visibility=View.GONE
            }else{
                binding.tvNoDownload.visibility=View.GONE
                binding.issuesGrid.visibility=View.VISIBLE
            }
        }
    }

    companion object{
        /**
         * setAdapter compares moduleTitle with this value to keep that module out of the
         * full-row-first-item products layout.
         */
        val MODULE_NAME_NAKOISLEHDET ="Näköislehdet"
    }
}
