/*
 * Robolectric tests of SmartDisplayAdProvider.getView. They check the returned wrapper's size, the
 * banner's height once it has loaded, and which configs give no view.
 */
package com.zalvetix.mobile.ad.smartdisplay

import android.os.Looper
import com.smartadserver.android.library.ui.SASBannerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmartDisplayAdProviderTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun viewIsAWrapperOfTheConfiguredSizeWhoseBannerTakesItsOptimalHeightOnLoad() {
        // Width and height are dp values, which are converted with dp2px before they are compared.
        val config = JSONObject("""{"width":300,"height":250,"pageId":2,"formatId":3}""")
        val wrapper = SmartDisplayAdProvider.getView(context, JSONObject("""{"siteId":1}"""), config) as AdWrapperView
        assertEquals(300.dp2px(), wrapper.layoutParams.width)
        assertEquals(250.dp2px(), wrapper.minimumHeight)
        val banner = wrapper.view as SASBannerView
        // Runs the tasks queued on the main looper, so work posted there has finished before the
        // banner's height is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(banner.optimalHeight, banner.layoutParams.height)
    }

    @Test
    fun configWithoutPageIdOrFormatIdGivesNoViewButMissingCoreConfigStillGivesOne() {
        // Both pageId and formatId are required, while a null core config on its own does not
        // prevent a view.
        assertNull(SmartDisplayAdProvider.getView(context, null, JSONObject("""{"formatId":3}""")))
        assertNull(SmartDisplayAdProvider.getView(context, null, JSONObject("""{"pageId":2}""")))
        assertNotNull(SmartDisplayAdProvider.getView(context, null, JSONObject("""{"pageId":2,"formatId":3}""")))
    }
}
