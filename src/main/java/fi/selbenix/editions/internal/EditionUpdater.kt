/*
 * Runs a library sync and calls back when the sync-ended local broadcast arrives.
 */
package fi.selbenix.editions.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.service.LibrarySync
import fi.selbenix.editions.internal.service.SyncBroadcaster

internal class EditionUpdater(
    context: Context,
    private val librarySync: LibrarySync,
    private val issueCatalog: IssueCatalog,
) {
    private val broadcastManager = LocalBroadcastManager.getInstance(context)

    /**
     * Completes on the UI thread when the sync it starts ends, whatever its result.
     */
    fun updateEditions(onEditionsComplete: () -> Unit) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                broadcastManager.unregisterReceiver(this)
                onEditionsComplete()
            }
        }
        // Registered before the sync starts so an end broadcast sent at once is not missed; each
        // call adds its own receiver, which removes itself on the first such broadcast, from
        // whichever sync it comes.
        broadcastManager.registerReceiver(receiver, IntentFilter(SyncBroadcaster.ACTION_SYNC_ENDED))
        librarySync.syncIssues()
    }
}
