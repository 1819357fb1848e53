/*
 * Builds lists of edition records for the editions manager by pairing each edition UUID with its
 * display info and product tag, sorted newest first. `getEditionsInfoList` picks one of two lists
 * by the config type, on the Default dispatcher. The products list puts selected "latest" editions
 * first and is cached in the manager's map, keyed by the product collection. The downloaded list
 * is rebuilt on every call. `updateDownloadedEditionsList` trims downloads to a limit by deleting
 * the oldest ones.
 */
package se.obnetor.frt.integration

import fi.selbenix.editions.EditionDisplayInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import se.obnetor.frt.config.RichieEditionsConfig
import se.obnetor.frt.model.RichieEditionsInfo
import timber.log.Timber
import java.util.UUID

class RichieEditionsDataProvider {
    companion object {
        fun initializeEditionInfoList(editionsManager: RichieEditionsManager) {
            // Replaces the manager's full list with one record per UUID in `editionsIDArray`.
            editionsManager.richieEditionsInfoList = getEditionsInfoListFromUUIDArray(editionsManager, editionsManager.editionsIDArray)
            Timber.d("richie array list size "+editionsManager.richieEditionsInfoList.size)
        }

        private fun getEditionsInfoListFromUUIDArray(editionsManager:RichieEditionsManager,uuidArray: Array<UUID>) : MutableList<RichieEditionsInfo> {
            val arrayList = ArrayList<RichieEditionsInfo>()
            uuidArray.forEach { uuid ->
                val editionDisplayInfo: EditionDisplayInfo? = editionsManager.editionsInstance.editionDisplayInfoProvider.displayInfoForEdition(
                    uuid
                )
                // An edition without display info still gets a record, with null title, dates,
                // free flag and cover size.
                val richieEditionsInfo = RichieEditionsInfo(
                    uuid,
                    editionsManager.editionsInstance.editionProductsProvider.productTagForEdition(
                        uuid
                    ),
                    editionDisplayInfo?.title,
                    editionDisplayInfo?.date,
                    editionDisplayInfo?.downloadDate,
                    editionDisplayInfo?.isFree,
                    editionDisplayInfo?.coverSize,
                    false
                )
                arrayList.add(richieEditionsInfo)

            }
            // `sortedByDescending` treats null dates as smallest, so undated editions come last.
            return arrayList.sortedByDescending { it.date }.toMutableList()
        }
    }

    suspend fun getEditionsInfoList(
        editionsManager: RichieEditionsManager,
        richieEditionsConfig: RichieEditionsConfig
    ): MutableList<RichieEditionsInfo> {
        return coroutineScope {
            withContext(Dispatchers.Default) {
                // Any type that matches neither tag yields an empty list.
                when (richieEditionsConfig.type) {
                    RichieEditionsManager.ProductType.PRODUCTS.tag -> {
                        filterEditionsListForProducts(editionsManager, richieEditionsConfig)
                    }
                    RichieEditionsManager.ProductType.DOWNLOADED.tag -> {
                        filterEditionsListForDownloads(editionsManager, richieEditionsConfig)
                    }
                    else -> {
                        ArrayList()
                    }
                }
            }
        }
    }

    private fun filterEditionsListForProducts(
        editionsManager: RichieEditionsManager,
        richieEditionsConfig: RichieEditionsConfig
    ) : MutableList<RichieEditionsInfo> {

        // Once a product collection is cached, later calls return the stored list unchanged, even
        // if the full list has changed since.
        if (!editionsManager.productsListAndEditionsListMap.containsKey(richieEditionsConfig.products)) {
            // The full list is built lazily, only while it is empty.
            if (editionsManager.richieEditionsInfoList.isEmpty()) {
                initializeEditionInfoList(editionsManager)
            }
            val filteredList = editionsManager.richieEditionsInfoList.filter { richieEditionsInfo ->
                richieEditionsInfo.productTag in richieEditionsConfig.products
            }.toMutableList()

            val latestList = mutableListOf<RichieEditionsInfo>()
            // `latestProducts` is split into tags outside `products`, found in the full list, and
            // tags inside it, found in the filtered list.
            val clonedLatestList = richieEditionsConfig.latestProducts.toMutableList()
            val latestOutsideProducts = clonedLatestList.filter { value ->
                    value !in richieEditionsConfig.products
                }.toMutableList()
            clonedLatestList.removeAll(latestOutsideProducts)
            // The full list is newest first, so `find` picks the newest edition of each tag.
            latestOutsideProducts.forEach {value->
                editionsManager.richieEditionsInfoList.find { richieEditionsInfo ->
                    richieEditionsInfo.productTag.equals(value)
                }?.let {foundEdition->
                    latestList.add(foundEdition)
                }
            }
            if(clonedLatestList.isNotEmpty()) {
                 // A found edition is moved out of `filteredList` so it does not appear twice.
                 // Example: with products [A, B] and latest [B, C], the newest C and the newest B
                 // lead, ordered by date, and the remaining A and B editions follow.
                 clonedLatestList.forEach {clonedValue->
                     filteredList.find { richieEditionsInfo ->
                        richieEditionsInfo.productTag.equals(clonedValue)
                     }?.let {foundEdition->
                          latestList.add(foundEdition)
                          filteredList.remove(foundEdition)
                     }
                }
            }
            val sortedLatestList = latestList.sortedByDescending { richieEditionsInfo ->
                richieEditionsInfo.date
            }

            Timber.d("richie filtered list size "+filteredList.size+" for tags "+richieEditionsConfig.products)
            Timber.d("richie latest list size "+sortedLatestList.size+" for tags "+richieEditionsConfig.latestProducts)
            val finalSortedList = mutableListOf<RichieEditionsInfo>()
            finalSortedList.addAll(sortedLatestList)
            finalSortedList.addAll(filteredList)
            Timber.d("richie final list size "+finalSortedList.size+" ")
            editionsManager.productsListAndEditionsListMap[richieEditionsConfig.products] =
                finalSortedList
        }
        // Returns the list stored in the map.
        return editionsManager.productsListAndEditionsListMap[richieEditionsConfig.products] ?: ArrayList()
    }
    private fun filterEditionsListForDownloads(
        editionsManager: RichieEditionsManager,richieEditionsConfig: RichieEditionsConfig?
    ): MutableList<RichieEditionsInfo> {
           // The config argument is not read here.
           val editionsIDArray = editionsManager.editionsInstance.downloadedEditionsProvider.downloadedEditions()
          return getEditionsInfoListFromUUIDArray(editionsManager, editionsIDArray).sortedByDescending { it.date }.toMutableList()
    }

    fun updateDownloadedEditionsList(
        editionsManager: RichieEditionsManager,
        richieEditionsConfig: RichieEditionsConfig,
        downloadLimit:Int?,
        latestDownloadedUUID: UUID
    ) {
        // The list is newest first, so its last entry is the oldest download.
        val downloadedList = filterEditionsListForDownloads(editionsManager, richieEditionsConfig)

        removeDownloadedEdition(editionsManager,downloadLimit,downloadedList,latestDownloadedUUID)

    }

    // Deletes the oldest downloads until the limit is met; the latest download is kept but still counted.
    private fun removeDownloadedEdition(
        editionsManager: RichieEditionsManager,
        downloadLimit: Int?,
        downloadedList: MutableList<RichieEditionsInfo>,
        latestDownloadedUUID:UUID
    ) {
        // Undated downloads sort last, so they count as the oldest.
        val editionUUID = downloadedList.lastOrNull()?.editionUUID

        // A null downloadLimit means no limit. Recursion continues while more downloads remain
        // than the limit allows.
        if(editionUUID!=null&&downloadLimit!=null&&downloadLimit < downloadedList.size){
            // The entry is dropped from the local list whether or not it gets deleted, so the
            // recursion moves to the next oldest.
            downloadedList.removeLast()
            if(editionUUID!=latestDownloadedUUID) {
                // The completion callback is empty, so the deletion is not awaited and its result
                // is not checked.
                editionsManager.editionsInstance.downloadedEditionsManager.deleteEdition(
                    editionUUID
                ) {}
                removeDownloadedEdition(
                    editionsManager,
                    downloadLimit,
                    downloadedList,
                    latestDownloadedUUID
                )
            }else{
                // Keeping the latest download uses up one slot of the limit. Example: with limit 2
                // and entries [n, m, o] where o is the latest, o is kept and the limit drops to 1.
                // Then m is deleted and the recursion stops with n and o left.
                removeDownloadedEdition(
                    editionsManager,
                    downloadLimit - 1,
                    downloadedList,
                    latestDownloadedUUID
                )
            }
        }
    }
}
