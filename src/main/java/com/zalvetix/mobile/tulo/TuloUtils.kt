/*
 * Helpers that feed Tulo tracking by turning e-paper statistics events into Tulo Content and app
 * event names into TuloEvent strings. They also include a small step that re-serializes JSON text.
 * Every function lives in the companion object, so callers use them without creating an instance.
 */
package com.zalvetix.mobile.tulo

import adeprimo.com.tuloengagetracker.Content
import android.annotation.SuppressLint
import android.util.Log
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import org.json.JSONObject
import se.obnetor.frt.statistics.StatisticsEvent

class TuloUtils {
    companion object{
        fun setEpaperContent(event: StatisticsEvent) : Content{
            // A missing attribute becomes the literal text "null", because toString on a null
            // value returns that string.
            val productName = event.attributes["ProductName"].toString()
            val productTag = event.attributes["ProductTag"].toString()
            // The article id is the issue page number, the type is the page analytics id, and
            // product name and tag are each wrapped in one-element arrays.
            return Content.builder().articleId(event.attributes["IssuePageNumber"].toString())
                    .type(event.attributes["PageAnalyticsID"].toString())
                    .authorId(arrayOf(productName))
                    .keywords(arrayOf(productTag))
                    .publishDate(convertDate(event.attributes["IssueName"].toString()))
                    .build()
        }
        // Returns the current time in UTC, truncated to minutes
        @SuppressLint("SimpleDateFormat")
        private fun convertDate(dateStr: String): Date? {
            val timeZone = TimeZone.getTimeZone("UTC")
            val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'")
            dateFormat.timeZone = timeZone
            // Formatting and then parsing with a pattern that has no seconds drops the seconds and
            // millis; for example, 12:34:56.789 UTC comes back as 12:34:00.000 UTC.
            return dateFormat.parse(dateFormat.format(Date()))
        }

        public fun getJSONObject(data: String) : String{
            // Parsing and re-serializing normalizes the JSON text. Input that is not a JSON object
            // throws a JSONException to the caller.
            return JSONObject(data).toString()
        }

        public fun getEventName(eventName : String) : String{
            Log.d("TuloService","get Event name fun ---->" + eventName)
            // Both "epaperOpen" and "epaperOpened" map to EPAPEROPENED, and "viewShow" passes
            // through unchanged. Any unknown name falls back to the same value as "empty".
            return when(eventName){
                "articleView" -> TuloEvent.ARTICLEVIEW.event
                "articleListView" -> TuloEvent.ARTICLELISTVIEW.event
                "articleListRowView" -> TuloEvent.ARTICLELISTROWVIEW.event
                "empty" -> TuloEvent.EMPTY.event
                "epaperPageView" -> TuloEvent.EPAPERMODULE.event
                "viewShow" -> "viewShow"
                "epaperList" -> TuloEvent.EPAPERLIST.event
                "epaperOpen" -> TuloEvent.EPAPEROPENED.event
                "epaperClosed" -> TuloEvent.EPAPERCLOSED.event
                "epaperNavigateToPage" -> TuloEvent.EPAPERNAVIGATETOPAGE.event
                "epaperDownloaded" -> TuloEvent.EPAPERDOWNLOADED.event
                "showNotification" -> TuloEvent.SHOWNOTIFICATION.event
                "openNotification" -> TuloEvent.OPENNOTIFICATION.event
                "notificationsActivated" -> TuloEvent.NOTIFICATIONACTIVATED.event
                "notificationsDeactivated" -> TuloEvent.NOTIFICATIONDEACTIVATED.event
                "epaperOpened" -> TuloEvent.EPAPEROPENED.event
                else -> TuloEvent.EMPTY.event
            }
        }

    }
}
