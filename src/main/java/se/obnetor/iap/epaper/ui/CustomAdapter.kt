/*
 * Drives a RecyclerView of e-paper editions in display modes chosen by the type tag and the module
 * title. getItemViewType maps positions to view types, onCreateViewHolder picks a layout for each
 * type, and onBindViewHolder hands each row to ViewHolder or ViewHolderTitle. Their bind methods
 * fill in the cover, progress, title and click handlers from the issues list and the constructor
 * callbacks. In DOWNLOADED mode position 0 is a title row, so setEditions and deleteSelection keep
 * a copy of the first edition there to keep indexes lined up. Selection lives in each edition's
 * isSelected flag and is drawn as the frameGradient overlay.
 */
package se.obnetor.iap.epaper.ui

import android.content.Context
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.zalvetix.mobile.epaper.richie.R

import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.EditionCoverProvider
import fi.selbenix.editions.EditionDisplayInfoProvider
import fi.selbenix.editions.EditionsDiskUsageProvider

import java.util.UUID

import se.obnetor.frt.integration.RichieEditionsManager
import se.obnetor.frt.model.RichieEditionsInfo

class CustomAdapter(
        context: Context?,
        issues: MutableList<RichieEditionsInfo>,
        private val onIssueSelected: (UUID, Int) -> Unit,
        private val onDeleteIssue : (UUID, Int) -> Unit,
        private val editionIsDownloaded: (UUID) -> Boolean,
        private val issueStatusProvider: (UUID) -> IssueViewModel?,
        private val coverProvider: EditionCoverProvider,
        private val displayInfoProvider: EditionDisplayInfoProvider,
        private val diskUsageProvider: EditionsDiskUsageProvider,
        activityFr : FragmentActivity?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    internal var context: Context?=null
    lateinit var onClickListener: View.OnClickListener
    lateinit var iOnItemClickListener: IOnItemClickListener

    /**
     * The list is stored, not copied, so edits made here, such as the title-row insert in
     * setEditions, also change the caller's list.
     */
    var issues: MutableList<RichieEditionsInfo> = issues
    var activity : FragmentActivity? = activityFr
    /**
     * Defaults to the PRODUCTS tag. Together with moduleTitl it selects layouts and binding rules.
     * Holders that already exist keep the layout chosen when they were created, so a change only
     * fully applies after a data-set change.
     */
    var type: String =  RichieEditionsManager.ProductType.PRODUCTS.tag
    /**
     * Compared with the nullable String equals extension, so null counts as any title other than
     * "Näköislehdet".
     */
    var moduleTitl: String? = null

    /**
     * Must be set through setRichieManager before the first PRODUCTS row is bound, because
     * isEpaperAlreadyDownloaded reads it.
     */
    lateinit var richieEditionsManager : RichieEditionsManager

    init {
        this.context = context
    }

    /**
     * Returned by issueStatusProvider for an edition. A null result hides both progress bars in
     * bind.
     */
    data class IssueViewModel(val isDownloading: Boolean, val progressDownload: Int, val isProcessing: Boolean )

    companion object {
        /**
         * Value 0 also equals position 0, which is what getItemViewType returns for the first row
         * in every mode.
         */
        private const val TYPE_SINGLE_ARTICLE = 0
        private const val TYPE_MULTIPLE_ARTICLE = 1
        private const val TYPE_ARTICLE_HEADING = 2
    }
    /**
     * Layout choice depends only on whether viewType is 0 or 2, because getItemViewType otherwise
     * returns the position itself. In the plain PRODUCTS mode, position 0 gets the large
     * first-issue layout and every other position gets the normal issue layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if(RichieEditionsManager.ProductType.PRODUCTS.tag == type && !moduleTitl.equals("Näköislehdet")){
            return if (viewType == 0){
                val view = LayoutInflater.from(parent.context).inflate(R.layout.epaper_richie_first_issue, parent, false)
                return ViewHolder(view)
            } else{
                val view = LayoutInflater.from(parent.context).inflate(R.layout.epaper_richie_issue, parent, false)
                return ViewHolder(view)
            }
        } else if(RichieEditionsManager.ProductType.DOWNLOADED.tag == type){
            return if (viewType == TYPE_SINGLE_ARTICLE){
                val view = LayoutInflater.from(parent.context).inflate(R.layout.epaper_title, parent, false)
                return ViewHolderTitle(view)
            } else{
                val view = LayoutInflater.from(parent.context).inflate(R.layout.epaper_richie_issue, parent, false)
                return ViewHolder(view)
            }
        } else if(RichieEditionsManager.ProductType.PRODUCTS.tag == type && moduleTitl.equals("Näköislehdet")){
            // TYPE_ARTICLE_HEADING here is position 2, the title row; every other position uses
            // the nako issue layout.
            return if (viewType == TYPE_ARTICLE_HEADING){
                val view = LayoutInflater.from(parent.context).inflate(R.layout.epaper_title, parent, false)
                return ViewHolderTitle(view)
            } else{
                val view = LayoutInflater.from(parent.context).inflate(R.layout.epaper_richie_issue_nako, parent, false)
                return ViewHolder(view)
            }
        }
        else{
            val view = LayoutInflater.from(parent.context).inflate(R.layout.epaper_richie_issue_nako, parent, false)
            return ViewHolder(view)
        }
    }

    /**
     * Only two positions get special types: 0 in DOWNLOADED mode and 2 in "Näköislehdet" mode.
     * Every other position returns its own index, so position 5 has view type 5.
     */
    override fun getItemViewType(position: Int): Int {
        if(RichieEditionsManager.ProductType.DOWNLOADED.tag == type) {
            if (position == 0) {
                return TYPE_SINGLE_ARTICLE
            }
        } else  if(RichieEditionsManager.ProductType.PRODUCTS.tag == type && moduleTitl.equals("Näköislehdet")){
            if (position == 2) {
                return TYPE_ARTICLE_HEADING
            }
        }
        return position
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Marking the holder non-recyclable stops RecyclerView from reusing it for another
        // position while it is off screen.
        viewHolder.setIsRecyclable(false)
        if(RichieEditionsManager.ProductType.PRODUCTS.tag == type && moduleTitl.equals("Näköislehdet")) {
            // The view type is recomputed from the position, so the cast matches the holder class
            // that onCreateViewHolder made for the same type.
            if (getItemViewType(position) == TYPE_ARTICLE_HEADING)
                (viewHolder as ViewHolderTitle).bind(viewHolder, position)
            else
                (viewHolder as ViewHolder).bind(viewHolder, position)
        }else if(RichieEditionsManager.ProductType.DOWNLOADED.tag == type){
            if (getItemViewType(position) == TYPE_SINGLE_ARTICLE)
                (viewHolder as ViewHolderTitle).bind(viewHolder, position)
            else
                (viewHolder as ViewHolder).bind(viewHolder, position)
        } else
            (viewHolder as ViewHolder).bind(viewHolder, position)


    }
    override fun getItemCount(): Int {
        return issues.size
    }

    /**
     * For example, editions [A, B] in DOWNLOADED mode become [A, A, B]: position 0 shows the title
     * and positions 1 and 2 show A and B. Both A entries are the same object, so they share
     * isSelected.
     */
    fun setEditions(issues: MutableList<RichieEditionsInfo>) {
        if(RichieEditionsManager.ProductType.DOWNLOADED.tag == type){
            this.issues = issues
            // Position 0 is taken by the title row, so the first edition is duplicated
            if(issues.size > 0)
                this.issues.add(0, issues[0])
        }else{
            this.issues = issues
        }
        // Rebinds every row, so layouts that depend on type or moduleTitl are built again.
        notifyDataSetChanged()
    }

    fun setListener(onClickListener: View.OnClickListener) {
            this.onClickListener = onClickListener
    }

    fun setItemClickListener(iOnItemClickListener: IOnItemClickListener){
        this.iOnItemClickListener = iOnItemClickListener
    }

    /**
     * Sets the flag on every edition. It updates the overlay directly only on holders that are
     * currently attached, since findViewHolderForAdapterPosition returns null for the rest. In
     * DOWNLOADED mode, detached rows pick up the flag when they are next bound.
     */
    fun selectAllEdition(issuesGrid : RecyclerView, isSelected: Boolean){
        for ((index,issue) in issues.withIndex()){
            val viewHolder = issuesGrid.findViewHolderForAdapterPosition(index)
            issue.isSelected = isSelected
            if(viewHolder != null && viewHolder is ViewHolder){
                viewHolder.frameGradient.visibility = View.VISIBLE
                if(!isSelected){
                    viewHolder.frameGradient.visibility = View.GONE
                }
            }
        }
    }

    /**
     * The getter reads the field each time, so it follows later replacements of issues made by
     * setEditions.
     */
    val list: List<RichieEditionsInfo>
        get() = issues

    fun clearAllSelection(){
        for ((index,issue) in issues.withIndex()){
            issue.isSelected = false
            notifyItemChanged(index)
        }
    }

    /**
     * Deletion requests go out with empty callbacks, and the list is trimmed at once without
     * waiting for them. iOnItemClickListener must already be set, or the final call throws.
     */
    fun deleteSelection(richieEditionsManager : RichieEditionsManager){
        for ((index,issue) in issues.withIndex()){
            if(issue.isSelected) {
                richieEditionsManager.editionsInstance.downloadedEditionsManager.deleteEdition(issue.editionUUID) {}
            }
        }
        // In DOWNLOADED mode position 0 is the title row's copy of the first edition; it is set
        // again from what is left, as setEditions does.
        val titleRow = if (RichieEditionsManager.ProductType.DOWNLOADED.tag == type) issues.removeFirstOrNull() else null
        // The shared title-row copy is removed first, so the title row and the first edition are
        // not matched twice here.
        issues.removeAll { it.isSelected }
        if (titleRow != null && issues.isNotEmpty()) issues.add(0, issues[0])
        notifyDataSetChanged()
        iOnItemClickListener.onDeleteItem()
    }

    fun refresh(position : Int){
        notifyItemChanged(position)
    }

    fun setConfigType(type: String){
        this.type = type
    }

    fun setModuleTitle(moduleTitle : String?){
        this.moduleTitl = moduleTitle
    }

    fun setRichieManager(richieEditionsManager: RichieEditionsManager){
        this.richieEditionsManager = richieEditionsManager
    }

    /**
     * Compares the UUID against every downloaded edition that the manager reports.
     */
    fun isEpaperAlreadyDownloaded(uuid : UUID) : Boolean{
        return richieEditionsManager.editionsInstance.downloadedEditionsProvider.downloadedEditions().any { it == uuid }

    }

    private inner class ViewHolderTitle(view: View) : RecyclerView.ViewHolder(view) {

        var viewLine: View = view.findViewById(R.id.viewLine)
        var textTitle: TextView = view.findViewById(R.id.tvTitle)

        /**
         * Only DOWNLOADED mode writes anything. In "Näköislehdet" mode the heading row keeps its
         * views exactly as the layout inflated them.
         */
        fun bind(viewHolder: ViewHolderTitle, position: Int) {
            if(RichieEditionsManager.ProductType.DOWNLOADED.tag == type) {
                if (position == 0) {
                    viewHolder.textTitle.text = context?.getString(R.string.txt_downloads)
                    viewHolder.textTitle.gravity = Gravity.START
                    viewHolder.viewLine.visibility = View.VISIBLE
                }else
                    viewHolder.viewLine.visibility = View.GONE
            }
        }

    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        var coverCancelable: Cancelable? = null
        val title : TextView = itemView.findViewById(R.id.titleTextView)
        val coverView : ImageView = itemView.findViewById(R.id.coverImageView)
        val downloadProgressBar : ProgressBar = itemView.findViewById(R.id.downloadingProgressBar)
        val prepareProgressBar : ProgressBar = itemView.findViewById(R.id.preparingProgressBar)
        val downloadedIndicator : TextView = itemView.findViewById(R.id.downloadedIndicator)
        var frameImage: View = itemView.findViewById<View>(R.id.frameImage)
        var button: Button = itemView.findViewById(R.id.btnDownload)
        var frameGradient: View = itemView.findViewById(R.id.frameGradient)
        var pgrImage: ProgressBar = itemView.findViewById<ProgressBar>(R.id.pgrImage)
        var framePercentage: View = itemView.findViewById<View>(R.id.framePercentage)
        var tvDownloadPercentage: TextView = itemView.findViewById<TextView>(R.id.downloadPercentage)
        var linearContainer: LinearLayout = itemView.findViewById<LinearLayout>(R.id.container)

        init {
            // bind later replaces this itemView listener with its own lambda.
            view.setOnClickListener(this)
        }

        /**
         * Reads the edition by adapter position, so in DOWNLOADED mode position 1 is the first
         * real edition, because position 0 holds its copy.
         */
        fun bind(viewHolder: ViewHolder, position: Int) {
            val singleIssue = issues[position]
            if (RichieEditionsManager.ProductType.PRODUCTS.tag == type && !moduleTitl.equals("Näköislehdet")) {
                if (position == 0) {
                    // The first-issue card is sized from the screen. For a 1080×1920 display the
                    // frame becomes 981 wide and 1129 tall, and the button becomes 830 wide.
                    val displayMetrics = DisplayMetrics()
                    activity!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
                    val width = displayMetrics.widthPixels
                    val height = displayMetrics.heightPixels
                    viewHolder.frameImage.layoutParams.height =
                        (height / 1.7).toInt()
                    viewHolder.frameImage.layoutParams.width =
                        (width / 1.1).toInt()
                    viewHolder.button.layoutParams.width =
                        (width / 1.3).toInt()
                    viewHolder.button.layoutParams.height =
                        activity!!.resources.getDimension(R.dimen.dp_70).toInt()

                    if(isEpaperAlreadyDownloaded(issues[position].editionUUID))
                        viewHolder.button.text = context?.getString(R.string.txt_epaper_downloaded)
                    else
                        viewHolder.button.text = context?.getString(R.string.txt_download)

                    // Clearing the container first stops headers from piling up when the row is
                    // bound again. A header is added only when more editions follow.
                    viewHolder.linearContainer.removeAllViews()
                    if(issues.size > 1) {
                        val viewHeader = LayoutInflater.from(context).inflate(R.layout.epaper_header,null);
                        viewHolder.linearContainer.addView(viewHeader)
                    }

                }
            }else if(RichieEditionsManager.ProductType.DOWNLOADED.tag == type){

            }
            // The old image is cleared and any earlier cover request for this holder is cancelled,
            // so a late bitmap for another edition cannot replace this one.
            viewHolder.coverView.setImageDrawable(null)
            viewHolder.coverCancelable?.cancel()

            val coverSize = singleIssue.coverSize
            // A missing cover size becomes a 0×0 box.
            val coverBoxSize = IntSize(coverSize?.width ?: 0, coverSize?.height ?: 0)

            viewHolder.pgrImage.isVisible = true
            // The image spinner stays visible until the provider delivers the bitmap, then the
            // callback hides it.
            viewHolder.coverCancelable = coverProvider.coverBitmapForEdition(singleIssue.editionUUID, coverBoxSize) { bitmap, _ ->
                viewHolder.coverView.setImageBitmap(bitmap)
                viewHolder.pgrImage.isVisible = false
            }

            val issueStatus = issueStatusProvider(singleIssue.editionUUID)
            if (issueStatus?.isDownloading == true) {
                viewHolder.downloadProgressBar.isVisible = true
                viewHolder.downloadProgressBar.progress = issueStatus.progressDownload
            } else {
                viewHolder.downloadProgressBar.isVisible = false
            }
            if(issueStatus?.isProcessing == true){
                viewHolder.prepareProgressBar.isVisible = true
            }else
                viewHolder.prepareProgressBar.isVisible = false

            viewHolder.title.text = singleIssue.title
            // The button calls onIssueSelected in every mode, and a long press on it calls
            // onDeleteIssue.
            viewHolder.button.setOnClickListener { onIssueSelected(singleIssue.editionUUID, position) }
            viewHolder.button.setOnLongClickListener { onDeleteIssue(singleIssue.editionUUID, position); true }
            viewHolder.itemView.setOnClickListener {
                // In PRODUCTS mode a tap opens the edition. In other modes the listener is told
                // the position, and the row is rebound so the overlay reflects isSelected again.
                if(RichieEditionsManager.ProductType.PRODUCTS.tag == type)
                    onIssueSelected(singleIssue.editionUUID, position)
                else{
                    iOnItemClickListener.onClick(position)
                    notifyItemChanged(position)
                }
            }
            // Only PRODUCTS mode offers deletion on a long press. The long press is consumed in
            // every mode.
            viewHolder.itemView.setOnLongClickListener { if(RichieEditionsManager.ProductType.PRODUCTS.tag == type){onDeleteIssue(singleIssue.editionUUID, position)}; true }
            if (editionIsDownloaded(singleIssue.editionUUID)) {
                viewHolder.downloadedIndicator.isVisible = true
                // The usage value is divided twice by 1024 to give megabytes, so 5,242,880 is
                // shown as 5MB.
                diskUsageProvider.diskUsageByDownloadedEdition(singleIssue.editionUUID) { usage ->
                    viewHolder.downloadedIndicator.text = "downloaded - ${usage / 1024 / 1024}MB"
                }
            } else {
                viewHolder.downloadedIndicator.isVisible = false
            }

                // Only DOWNLOADED mode draws the selection overlay during bind. The other modes
                // leave frameGradient as the layout or selectAllEdition set it.
                if(RichieEditionsManager.ProductType.DOWNLOADED.tag == type){
                    if (issues[position].isSelected) {
                        viewHolder.frameGradient.visibility = View.VISIBLE
                    }else {
                        viewHolder.frameGradient.visibility = View.GONE
                    }
                }
        }


        override fun onClick(v: View?) {

        }

    }

}
