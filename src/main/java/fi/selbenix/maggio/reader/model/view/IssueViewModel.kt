/*
 * Parses a downloaded edition package's JSON into an ordered list of spreads and an optional ad
 * slot name. It also collects ad slot infos that are added later. fromPackageJson is the entry
 * point, and callers then read spreads by index and append infos with addSlotInfos.
 */
package fi.selbenix.maggio.reader.model.view

import fi.selbenix.maggio.reader.model.SlotAdInfo
import org.json.JSONObject

/**
 * An edition's pages as read from its downloaded package; one spread per page.
 */
class IssueViewModel(val spreads: List<Spread>, val adSlotName: String?) {

    class Spread(
        val indexInIssue: Int,
        val title: String?,
        val analyticsId: String?,
        private val noAdsAfter: Boolean
    ) {
        fun noAdsAfter(): Boolean = noAdsAfter
    }

    private val slotInfoList = mutableListOf<SlotAdInfo>()

    /**
     * A copy is taken on each read, so later additions don't change a list that was already
     * returned.
     */
    val slotInfos: List<SlotAdInfo>
        get() = slotInfoList.toList()

    fun spreadCount(): Int = spreads.size

    fun getSpread(i: Int): Spread = spreads[i]

    /**
     * Appends in order and keeps duplicates.
     */
    fun addSlotInfos(infos: List<SlotAdInfo>) {
        slotInfoList.addAll(infos)
    }

    companion object {
        // Throws org.json.JSONException on malformed JSON.
        @JvmStatic
        fun fromPackageJson(text: String): IssueViewModel {
            val json = JSONObject(text)
            val pages = json.optJSONArray("pages")
            // A missing "pages" array gives zero spreads, so the !! below only runs when pages
            // exists. For example, {"pages":[{"title":"A"},{"noAdsAfter":true}]} gives spread 0
            // titled A, and spread 1 with no title and noAdsAfter true.
            val spreads = (0 until (pages?.length() ?: 0)).map { index ->
                val page = pages!!.getJSONObject(index)
                Spread(
                    indexInIssue = index,
                    title = page.optStringOrNull("title"),
                    analyticsId = page.optStringOrNull("analyticsId"),
                    noAdsAfter = page.optBoolean("noAdsAfter", false)
                )
            }
            return IssueViewModel(spreads, json.optStringOrNull("adSlot"))
        }

        private fun JSONObject.optStringOrNull(key: String): String? =
            if (has(key) && !isNull(key)) getString(key) else null
    }
}
