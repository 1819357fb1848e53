/*
 * Holds the single LibrarySync the library uses. configure builds it from the caller's catalog,
 * broadcaster, ETag store, storage and list providers, together with the shared
 * DistributionServiceProvider. Callers must run configure before librarySync(), and later code
 * reaches the same instance through librarySync(). Maggio is always reported as enabled. The list
 * providers are kept as lambdas, so each check reads their current values.
 */
package fi.selbenix.editions.internal.service

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.provider.EditionsListProvider
import java.util.concurrent.Executor

internal object LibrarySyncHolder {
    /**
     * Unset until configure runs, so reading it earlier through librarySync() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var librarySync: LibrarySync

    /**
     * The connection-count and rate settings are not used by this library's sync.
     */
    fun configure(
        context: Context,
        issueCatalog: IssueCatalog,
        broadcaster: SyncBroadcaster,
        maxConnectionCount: () -> Boolean,
        maxConnectionCountWifi: () -> Boolean,
        issuesEtagStore: IssuesEtagStore,
        storageLocationProvider: () -> StorageOption?,
        rate: Float?,
        executor: Executor,
        editionsListProvider: () -> EditionsListProvider?,
    ) {
        // Each call replaces the previous instance, and callers that already fetched the old one
        // keep using it.
        librarySync = LibrarySync(
            context = context,
            distributionServiceProvider = DistributionServiceProvider,
            backgroundExecutor = executor,
            issueCatalog = issueCatalog,
            syncBroadcaster = broadcaster,
            isMaggioEnabledProvider = { true },
            // A sync runs once the appconfig has configured where the list comes from.
            canSyncIssuesProvider = {
                editionsListProvider() != null || DistributionServiceProvider.issueListUrl() != null
            },
            issuesEtagStore = issuesEtagStore,
            storageLocationProvider = storageLocationProvider,
            errorReporter = { message, error -> Log.error(message, error) },
            editionsListProviderFactory = editionsListProvider,
        )
    }

    fun librarySync(): LibrarySync = librarySync
}
