package fi.selbenix.editions

import android.content.Context
import android.net.ConnectivityManager
import com.zalvetix.mobile.epaper.richie.MainActivity
import com.zalvetix.mobile.epaper.richie.filledGrid
import com.zalvetix.mobile.epaper.richie.rowAt
import com.zalvetix.mobile.epaper.richie.waitUntil
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class CoverTest {
    private fun goOffline() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
    }

    @Test
    fun rowsShowTheServersCoversAndOfflineTheCachedOnes() {
        StandInServer.start()
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val grid = filledGrid(first)
        // The cover arrives asynchronously after binding, so the drawable is polled while the
        // looper is idled.
        waitUntil { rowAt(grid, 1).coverView.drawable != null }

        // Stopping the server and going offline together leave the cache as the only possible
        // source of covers.
        StandInServer.stop()
        goOffline()
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val secondGrid = filledGrid(second)
        waitUntil { rowAt(secondGrid, 1).coverView.drawable != null }
        // Row 0 is asserted without waiting, so its cover must already have been set when the grid
        // first laid it out.
        assertNotNull(rowAt(secondGrid, 0).coverView.drawable)
    }
}
