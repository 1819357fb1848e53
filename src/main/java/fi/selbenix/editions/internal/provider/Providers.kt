/*
 * Builds the issue list that the catalog reads. DistributionServiceProvider keeps what configure
 * gives it and makes a DistributionServiceHelper per call with the current authorization and user
 * agent. EditionsListProvider fetches each org's list on its executor, one blocking request at a
 * time, merges their issues into one JSON object, and writes the issues file only when that JSON's
 * SHA-256 differs from the stored hash. The etag store holds both the per-org etags and the list
 * etag, which is set to that hash.
 */
package fi.selbenix.editions.internal.provider

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fi.selbenix.common.Helpers
import fi.selbenix.common.StorageOption
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.editions.internal.io.DistributionServiceHelper
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor

internal object DistributionServiceProvider {
    private lateinit var issuesEtagStore: IssuesEtagStore
    private lateinit var authorizationProvider: () -> String?
    private lateinit var serverNameProvider: () -> String?
    private lateinit var networking: URLDownloadQueue
    private lateinit var userAgent: String
    private lateinit var issueListUrlProvider: () -> String?

    val isConfigured: Boolean
        get() = this::networking.isInitialized

    fun configure(
        issuesEtagStore: IssuesEtagStore,
        authorizationProvider: () -> String?,
        serverNameProvider: () -> String?,
        networking: URLDownloadQueue,
        userAgent: String,
        issueListUrlProvider: () -> String?,
    ) {
        this.issuesEtagStore = issuesEtagStore
        this.authorizationProvider = authorizationProvider
        this.serverNameProvider = serverNameProvider
        this.networking = networking
        this.userAgent = userAgent
        this.issueListUrlProvider = issueListUrlProvider
    }

    fun issueListUrl(): String? = if (isConfigured) issueListUrlProvider() else null

    fun newContentService(): DistributionServiceHelper {
        val headers = mutableMapOf<String, String>()
        // The provider's value becomes the header as is, with no scheme added; headers are built
        // per call, so a changed value reaches the next helper.
        authorizationProvider()?.let { headers["Authorization"] = it }
        if (userAgent.isNotEmpty()) headers["User-Agent"] = userAgent
        // Throws when configure hasn't run or the list URL provider returns null.
        return DistributionServiceHelper(networking, issuesEtagStore, headers, issueListUrlProvider()!!)
    }
}

/**
 * Fetches each org's issue list and writes the merged list to the issues file.
 */
internal class EditionsListProvider(
    private val context: Context,
    private val issueListUrlTemplate: String,
    private val orgs: List<String>,
    private val downloadQueue: URLDownloadQueue,
    private val editionsEtagStore: IssuesEtagStore,
    private val editionsHashStore: IssuesHashStore,
    private val executor: Executor,
    private val storageLocationProvider: () -> StorageOption?,
) {
    /**
     * Starts at once; the result, true when the merged list changed, is shared by every
     * subscriber.
     */
    fun update(): Single<Boolean> {
        val subject = SingleSubject.create<Boolean>()
        // performUpdate blocks until each org's request ends, so it runs on the executor; exactly
        // one of onSuccess and onError reaches the subject.
        executor.execute {
            try {
                subject.onSuccess(performUpdate())
            } catch (e: Exception) {
                subject.onError(e)
            }
        }
        return subject
    }

    private fun performUpdate(): Boolean {
        val storage = storageLocationProvider()
        // The per-org etags and the hash count only while the list's etag is set: the catalog
        // clears it when it can't read the issues file, so every list is fetched and written again.
        val listEtag = editionsEtagStore.etag
        // Issues are appended in the order of orgs, so the same fetched lists always give the same
        // JSON and hash; no orgs gives an empty issues array.
        val merged = JsonArray()
        for (org in orgs) {
            val file = DataStorage.orgIssuesJsonFile(context, storage, org) ?: throw IOException("no storage")
            val body = fetchOrg(org, file, listEtag != null)
            // A body that isn't an object with an issues array throws and fails the whole update;
            // org files written earlier in the loop stay.
            JsonParser.parseString(body).asJsonObject.getAsJsonArray("issues").forEach { merged.add(it) }
        }
        val json = JsonObject().apply { add("issues", merged) }.toString()
        // Lowercase hex, two digits per digest byte, 64 characters in all: a byte 0x0a becomes 0a.
        val hash = MessageDigest.getInstance("SHA-256").digest(json.toByteArray()).joinToString("") { "%02x".format(it) }
        val issuesFile = DataStorage.issuesJsonFile(context, storage) ?: throw IOException("no storage")
        // The write is skipped only when all three hold, so the first sync, with no list etag,
        // always writes.
        if (listEtag != null && hash == editionsHashStore.hash && issuesFile.exists()) {
            return false
        }
        if (!Helpers.saveBytesToDisk(issuesFile, json.toByteArray())) throw IOException("could not write $issuesFile")
        editionsHashStore.hash = hash
        editionsEtagStore.etag = hash
        return true
    }

    /**
     * A 304 keeps the org's list stored last time.
     */
    private fun fetchOrg(org: String, file: java.io.File, sendEtag: Boolean): String {
        // A per-org etag goes out only with the list etag set and the org's file present, so a 304
        // always has a stored body to read.
        val etag = editionsEtagStore.etagForOrg(org)?.takeIf { sendEtag && file.exists() }
        val download = downloadQueue.makeDownload(
            URL(issueListUrlTemplate.replace("{org}", org)),
            etag?.let { mapOf("If-None-Match" to it) } ?: emptyMap()
        )
        // The latch makes this thread wait for the callback and makes its writes to success and
        // error visible after await.
        val done = CountDownLatch(1)
        var error: Exception? = null
        var success = false
        downloadQueue.enqueue(download) { _, ok, e ->
            success = ok
            error = e
            done.countDown()
        }
        done.await()
        if (!success) throw error ?: IOException("issue list of $org: status ${download.httpStatusCode}")
        if (download.httpStatusCode == 304) return file.readText()
        val body = String(download.downloadedBytes)
        // The etag is stored only after the body is on disk; a response without ETag removes the
        // stored one, so the next request for that org is unconditional.
        if (!Helpers.saveBytesToDisk(file, download.downloadedBytes)) throw IOException("could not write $file")
        editionsEtagStore.setEtagForOrg(org, download.responseHeaders["ETag"])
        return body
    }
}
