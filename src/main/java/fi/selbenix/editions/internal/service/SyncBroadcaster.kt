/*
 * Sends in-process local broadcasts when a sync with a given request code starts and when it ends.
 * Receivers filter on the two action strings and read the extras defined below.
 */
package fi.selbenix.editions.internal.service

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Local broadcasts of a sync's start and end.
 */
internal class SyncBroadcaster(private val broadcastManager: LocalBroadcastManager) {
    fun broadcastStartSync(requestCode: Int) {
        broadcastManager.sendBroadcast(Intent(ACTION_SYNC_STARTED).putExtra(EXTRA_REQUEST_CODE, requestCode))
    }

    /**
     * The request code lets a receiver pair this end with its start broadcast, and success carries
     * the outcome.
     */
    fun broadcastEndSync(requestCode: Int, success: Boolean) {
        broadcastManager.sendBroadcast(
            Intent(ACTION_SYNC_ENDED).putExtra(EXTRA_REQUEST_CODE, requestCode).putExtra(EXTRA_SUCCESS, success)
        )
    }

    companion object {
        const val ACTION_SYNC_STARTED = "fi.selbenix.editions.SYNC_STARTED"
        const val ACTION_SYNC_ENDED = "fi.selbenix.editions.SYNC_ENDED"
        const val EXTRA_REQUEST_CODE = "requestCode"
        const val EXTRA_SUCCESS = "success"
    }
}
