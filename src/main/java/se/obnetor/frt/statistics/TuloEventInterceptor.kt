/*
 * Rewrites each statistics event into a copy that carries extra attributes derived from its own
 * attribute map, and keeps no state between events. onEvent calls one private getter per added
 * key. Each getter reads entries such as viewName, moduleID, moduleTitle or the nested article
 * map. Many values pass through Gson.toJson, which turns a string into a quoted, escaped JSON
 * literal. Only epaperNavigateToPage events get the extra page-navigation block, which is merged
 * in through attributes().
 */
package se.obnetor.frt.statistics

import android.net.Uri
import com.google.gson.Gson

class TuloEventInterceptor : StatisticsEventInterceptor {

    override fun onEvent(event: StatisticsEvent): StatisticsEvent {
        // getEpaperNavigateToPageData repeats the IssueGuid, IssueName, ProductName and
        // PageAnalyticsID keys set above, always in JSON-quoted form.
        return event
            .buildUpon()
            .attribute("appType", "Android")
            .attribute("listEventName", getListEventName(event))
            .attribute("pageType", getPageType(event))
            .attribute("articleViewName", getArticleViewName(event))
            .attribute("hillaViewName", getHillaViewName(event))
            .attribute("hillaScreenName", getHillaScreenName(event))
            .attribute("hillaArticleScreenName", getHillaArticleScreenName(event))
            .attribute("hillaUserData", getHillaUserData(event))
            .attribute("hillaArticleRead", getHillaArticleRead(event))
            .attribute("article.authorNames", getAuthorNames(event))
            .attribute("article.section", getSection(event))
            .attribute("article.organisation", getOrganisation(event))
            .attribute("hillaEditionId", getEditionId(event))
            .attribute("IssueGuid", getIssueGuid(event))
            .attribute("IssueName", getIssueName(event))
            .attribute("ProductName", getProductName(event))
            .attribute("PageAnalyticsID", getPageAnalyticsID(event))
            .attribute("viewName", getViewName(event))
            .attributes(getEpaperNavigateToPageData(event))
            .build()
    }

    /**
     * Returns null unless moduleName, moduleTitle and moduleID are all non-empty strings.
     * Otherwise the value under key is quoted, so a missing key yields the text "null" with
     * quotes, because Kotlin's toString on null gives null.
     */
    private fun getDataUsingKey(event: StatisticsEvent, key: String): String? {
        val moduleName = event.attributes["moduleName"] as? String
        val moduleTitle = event.attributes["moduleTitle"] as? String
        val moduleId = event.attributes["moduleID"] as? String
        return if (moduleName.isNullOrEmpty() || moduleTitle.isNullOrEmpty() || moduleId.isNullOrEmpty()) {
            null
        } else {
            getFilterData(event.attributes[key].toString())
        }
    }

    /**
     * linkedMapOf keeps insertion order. Any other event name returns an empty map, so
     * attributes() adds nothing.
     */
    private fun getEpaperNavigateToPageData(event: StatisticsEvent): Map<String, String> {
        val attributes: MutableMap<String, String> = linkedMapOf()
        if(event.eventName == "epaperNavigateToPage") {
            // Every value is stringified before quoting. For example, an Int page count of 3
            // becomes "3" with quotes, and an absent key becomes "null" with quotes.
            attributes["IssueGuid"] = getFilterData(event.attributes["IssueGuid"].toString())
            attributes["IssueName"] = getFilterData(event.attributes["IssueName"].toString())
            attributes["IssuePageGuid"] = getFilterData(event.attributes["IssuePageGuid"].toString())
            attributes["ProductTag"] = getFilterData(event.attributes["ProductTag"].toString())
            attributes["PageViewDuration"] = getFilterData(event.attributes["PageViewDuration"].toString())
            attributes["ProductName"] = getFilterData(event.attributes["ProductName"].toString())
            attributes["Orientation"] = getFilterData(event.attributes["Orientation"].toString())
            attributes["IssueContentPageNumber"] = getFilterData(event.attributes["IssueContentPageNumber"].toString())
            attributes["IssuePageCount"] = getFilterData(event.attributes["IssuePageCount"].toString())
            attributes["IssuePageNumber"] = getFilterData(event.attributes["IssuePageNumber"].toString())
            attributes["PageAnalyticsID"] = getFilterData(event.attributes["PageAnalyticsID"].toString())
            attributes["Organization"] = getFilterData(event.attributes["Organization"].toString())
            attributes["Product"] = getFilterData(event.attributes["Product"].toString())
        }
        return attributes
    }

    private fun getFilterData(value: String): String {
        return Gson().toJson(value)
    }

    /**
     * Returned raw, without JSON quoting. A missing key gives the plain text null.
     */
    private fun getViewName(event: StatisticsEvent): String {
        return event.attributes["viewName"].toString()
    }

    private fun getPageAnalyticsID(event: StatisticsEvent): String {
        return Gson().toJson(event.attributes["PageAnalyticsID"].toString())
    }

    private fun getProductName(event: StatisticsEvent): String {
        return Gson().toJson(event.attributes["ProductName"].toString())
    }

    /**
     * IssueName and IssueGuid are returned raw, unlike ProductName and PageAnalyticsID above,
     * which are quoted.
     */
    private fun getIssueName(event: StatisticsEvent): String {
        return event.attributes["IssueName"].toString();
    }

    private fun getIssueGuid(event: StatisticsEvent): String {
        return event.attributes["IssueGuid"].toString();
    }

    /**
     * Reads the source key editionId, which onEvent writes out as hillaEditionId.
     */
    private fun getEditionId(event: StatisticsEvent): String {
        return event.attributes["editionId"].toString();
    }

    private fun getOrganisation(event: StatisticsEvent): String? {
        return getArticleAttribute(event, "organisation")
    }

    private fun getSection(event: StatisticsEvent): String? {
        return getArticleAttribute(event, "section")
    }

    private fun getAuthorNames(event: StatisticsEvent): String? {
        return getArticleAttribute(event, "author")
    }

    /**
     * Both checks are soft casts. A non-map article, or a non-string value such as a list of
     * authors, yields null instead of throwing.
     */
    private fun getArticleAttribute(event: StatisticsEvent, key: String): String? {
        val article = event.attributes["article"] as? Map<*, *>
        return article?.get(key) as? String
    }

    /**
     * Yields the same raw viewName text as getViewName.
     */
    private fun getHillaArticleRead(event: StatisticsEvent): String {
        return event.attributes["viewName"].toString()
    }

    /**
     * Only viewShow events build UserData. Then isPremium and moduleID must be Strings and
     * articleUUID and moduleTitle must be present, or the cast or the !! throws.
     */
    private fun getHillaUserData(event: StatisticsEvent): UserData? {
        if (event.attributes["viewName"] == "viewShow") {
            val type = event.attributes["isPremium"] as String
            val articleId = (event.attributes["articleUUID"] as? String)!!
            val title = (event.attributes["moduleTitle"] as? String)!!
            val section = event.attributes["moduleID"] as String
            // The state is always "open". The section slot carries the moduleID value.
            return UserData("open", type, articleId, title, section)
        }else {
            return null
        }
    }

    /**
     * A missing, non-string or empty moduleID gives null. Otherwise, for example, front_tabs
     * becomes "front_tabs" with quotes.
     */
    private fun getHillaArticleScreenName(event: StatisticsEvent): String? {
        val moduleId = event.attributes["moduleID"] as? String
        return if (!moduleId.isNullOrEmpty()) getFilterData(moduleId) else null
    }


    /**
     * Only articleView is renamed, to article. Every other non-null string, including the listed
     * ones, comes back unchanged. A non-string viewName gives null.
     */
    private fun getHillaViewName(event: StatisticsEvent): String? {
        return when (val viewName = event.attributes["viewName"] as? String) {
            null -> null
            "epaper" -> "epaper"
            "articleReadView" -> "articleReadView"
            "article", "articleView" -> "article"
            "articleListView" -> "articleListView"
            else -> viewName
        }
    }

    /**
     * Renders the whole attribute map with Map.toString, e.g. {viewName=article, moduleID=x}.
     */
    private fun getHillaArticleData(event: StatisticsEvent): String {
        return event.attributes.toString()
    }





    /**
     * Both values must be non-null strings, but empty strings pass, and only moduleTitle is
     * returned, JSON-quoted.
     */
    private fun getHillaScreenName(event: StatisticsEvent): String? {
        val moduleName = event.attributes["moduleName"] as? String
        val moduleTitle = event.attributes["moduleTitle"] as? String
        return if (moduleName != null && moduleTitle != null) {
            Gson().toJson(moduleTitle)
        } else {
            null
        }
    }

    private fun getArticlePathName(event: StatisticsEvent): String? {
        if (event.attributes["viewName"] == "article") {
            val articleUrl = event.attributes["articleUrl"] as? String
            return if (articleUrl != null) {
                Uri.parse(articleUrl).path
            } else {
                null
            }
        } else {
            return null
        }
    }

    /**
     * For viewName article, a moduleID of epaper_tabs_2 gives epaper_tabs. A null or any other
     * moduleID gives article_view. Every other viewName gives null.
     */
    private fun getArticleViewName(event: StatisticsEvent): String? {
        return if (event.attributes["viewName"] == "article") {
            val moduleId = event.attributes["moduleID"] as? String
            if (moduleId != null && moduleId.startsWith("epaper_tabs")) {
                "epaper_tabs"
            } else {
                "article_view"
            }
        } else {
            null
        }
    }

    /**
     * front_tabs maps to homepage. Any other id gets " page" appended, so news becomes "news
     * page". A missing moduleID gives null.
     */
    private fun getPageType(event: StatisticsEvent): String? {
        val moduleId = event.attributes["moduleID"] as? String
        return if (moduleId != null) {
            when (moduleId) {
                "front_tabs" -> "homepage"
                else -> "$moduleId page"
            }
        } else {
            null
        }
    }

    /**
     * front_tabs gives homepage. Every other non-null moduleID collapses to main_view.
     */
    private fun getListEventName(event: StatisticsEvent): String? {
        val moduleId = event.attributes["moduleID"] as? String
        return if (moduleId != null) {
            when (moduleId) {
                "front_tabs" -> "homepage"
                else -> "main_view"
            }
        } else {
            null
        }
    }

    /**
     * A plain class, not a data class, so it has no generated equals or toString. It is passed as
     * an object to the hillaUserData attribute.
     */
    class UserData(
        var state: String,
        var type: String,
        var articleId: String,
        var title: String,
        var section: String
    )
}
