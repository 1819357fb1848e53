/*
 * Builds a banner ad view from a JSON config by reading its size and placement ids, then wrapping
 * an SASBannerView in an AdWrapperView that is sized in dp. It starts the ad load and attaches a
 * banner listener; when an ad loads, the listener swaps the banner's fill-parent height for its
 * optimal height. The three-argument getView passes null content, state and listener to the full
 * overload. Any exception thrown during setup is logged, and the caller gets null instead of a
 * view.
 */
package com.zalvetix.mobile.ad.smartdisplay

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.smartadserver.android.library.model.SASAdElement
import com.smartadserver.android.library.model.SASAdPlacement
import com.smartadserver.android.library.ui.SASBannerView
import org.json.JSONObject
import se.obnetor.library.AdProvider
import se.obnetor.library.AdProvider2
import se.obnetor.library.OnAdFailedListener
import se.obnetor.library.keywords.KeyWordResolver
import timber.log.Timber

public object SmartDisplayAdProvider : AdProvider, AdProvider2 {

    private val keyWordResolver = KeyWordResolver()

    override fun getView(context: Context, coreProviderConfig: JSONObject?, config: JSONObject): View? {
        return getView(context, coreProviderConfig, config, null, null, null)
    }

    override fun getView(context: Context, coreProviderConfig: JSONObject?, config: JSONObject,
                         content: List<JSONObject>?, state: JSONObject?, listener: OnAdFailedListener?): View? {
        try {

            // Both sizes default to 320 dp when absent. The height only sets a minimum, because
            // the wrapper's real height wraps its content.
            val width = config.optInt("width", 320)
            val height = config.optInt("height", 320)

            // getLong throws when pageId or formatId is missing or not numeric; the catch below
            // turns that into a null view.
            val pageId = config.getLong("pageId")
            val formatId = config.getLong("formatId")

            // With no core provider config the site id falls back to 0. A config that is present
            // but lacks siteId throws instead.
            val sasAdPlacement = SASAdPlacement(coreProviderConfig?.getLong("siteId") ?: 0, pageId, formatId, null);

            val adWrapperView = AdWrapperView(context)

            // The width is fixed at the converted dp value, while the minimum height reserves
            // space before any ad arrives; for example, height 250 keeps at least 250 dp reserved.
            adWrapperView.layoutParams = ViewGroup.LayoutParams(width.dp2px(), ViewGroup.LayoutParams.WRAP_CONTENT)
            adWrapperView.minimumHeight = height.dp2px()

            val sasBannerView = SASBannerView(context)

            adWrapperView.view = sasBannerView

            // The banner first fills the wrapper, and its height is replaced once an ad has
            // loaded.
            sasBannerView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            // keep focus out of the ad content
            sasBannerView.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

            sasBannerView.loadAd(sasAdPlacement)

            //add the listener to the banner
            sasBannerView.setBannerListener(object : SASBannerView.BannerListener {
                override fun onBannerAdLoaded(banner: SASBannerView, adElement: SASAdElement) {
                    Log.i("Sample", "Banner loading completed");

                    // The resize runs through executeOnUIThread, so the layout change happens on
                    // the UI thread rather than the thread that delivers the callback.
                    sasBannerView.executeOnUIThread(Runnable {
                        val bannerLayoutParams = sasBannerView.layoutParams
                        // Reassigning layoutParams on the next line is what requests a new layout;
                        // changing the height field alone would not.
                        bannerLayoutParams.height = sasBannerView.optimalHeight

                        sasBannerView.layoutParams = bannerLayoutParams
                    })

                }


                // A failure is only logged, so the wrapper stays at its minimum height with an
                // empty banner.
                override fun onBannerAdFailedToLoad(banner: SASBannerView, e: Exception) {
                    Log.i("Sample", "Banner loading failed: $e ---- ${sasBannerView.optimalHeight}");
                }

                override fun onBannerAdClicked(banner: SASBannerView) {
                    Log.i("Sample", "Banner was clicked");
                }

                override fun onBannerAdExpanded(banner: SASBannerView) {
                    Log.i("Sample", "Banner was expanded");
                }

                override fun onBannerAdCollapsed(banner: SASBannerView) {
                    Log.i("Sample", "Banner was collapsed");
                }

                override fun onBannerAdClosed(banner: SASBannerView) {
                    Log.i("Sample", "Banner was closed");
                }

                override fun onBannerAdResized(banner: SASBannerView) {
                    Log.i("Sample", "Banner was resized");
                }

                override fun onBannerAdVideoEvent(banner: SASBannerView, event: Int) {
                    Log.i("Sample", "Video event $event was triggered on banner");
                }
            });

            return adWrapperView
        } catch (e: Exception) {
            Timber.e(e, "Failed to create request")
            return null
        }

    }
}
