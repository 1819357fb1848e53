// Stand-in for the Smart AdServer SDK (an ad service, not rebuilt): plain stand-in that lets the
// code run. loadAd shows a placeholder ad and reports it loaded; no ad server is contacted.
package com.smartadserver.android.library.ui

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.smartadserver.android.library.model.SASAdElement
import com.smartadserver.android.library.model.SASAdPlacement

open class SASBannerView(context: Context) : FrameLayout(context) {

    interface BannerListener {
        fun onBannerAdLoaded(banner: SASBannerView, adElement: SASAdElement)
        fun onBannerAdFailedToLoad(banner: SASBannerView, e: Exception)
        fun onBannerAdClicked(banner: SASBannerView)
        fun onBannerAdExpanded(banner: SASBannerView)
        fun onBannerAdCollapsed(banner: SASBannerView)
        fun onBannerAdClosed(banner: SASBannerView)
        fun onBannerAdResized(banner: SASBannerView)
        fun onBannerAdVideoEvent(banner: SASBannerView, event: Int)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var bannerListener: BannerListener? = null

    // 0 until an ad is loaded; every placeholder ad is 50dp high.
    var optimalHeight: Int = 0
        private set

    fun setBannerListener(listener: BannerListener?) {
        bannerListener = listener
    }

    fun loadAd(placement: SASAdPlacement) {
        removeAllViews()
        val placeholder = TextView(context).apply {
            text = "Ad"
            gravity = Gravity.CENTER
            setTextColor(Color.DKGRAY)
            setBackgroundColor(Color.LTGRAY)
            setOnClickListener { bannerListener?.onBannerAdClicked(this@SASBannerView) }
        }
        addView(placeholder, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        optimalHeight = (50 * resources.displayMetrics.density).toInt()
        // Posted, so a listener set right after loadAd still gets the report.
        mainHandler.post { bannerListener?.onBannerAdLoaded(this, SASAdElement(placement)) }
    }

    fun executeOnUIThread(runnable: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else mainHandler.post(runnable)
    }
}
