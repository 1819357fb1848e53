// Stand-in for the Tulo engage tracker library: the content (article or page) an event is about.
package adeprimo.com.tuloengagetracker

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

class Content private constructor(
    val articleId: String?,
    val type: String?,
    val authorId: Array<String>,
    val keywords: Array<String>,
    val publishDate: Date?
) {

    internal fun toJson(): JSONObject = JSONObject()
        .put("articleId", articleId ?: JSONObject.NULL)
        .put("type", type ?: JSONObject.NULL)
        .put("authorId", JSONArray(authorId.toList()))
        .put("keywords", JSONArray(keywords.toList()))
        .put("publishDate", publishDate?.let { isoUtc(it) } ?: JSONObject.NULL)

    private fun isoUtc(date: Date): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(date)
    }

    class Builder {
        private var articleId: String? = null
        private var type: String? = null
        private var authorId: Array<String> = emptyArray()
        private var keywords: Array<String> = emptyArray()
        private var publishDate: Date? = null

        fun articleId(articleId: String?): Builder = apply { this.articleId = articleId }
        fun type(type: String?): Builder = apply { this.type = type }
        fun authorId(authorId: Array<String>): Builder = apply { this.authorId = authorId }
        fun keywords(keywords: Array<String>): Builder = apply { this.keywords = keywords }
        fun publishDate(publishDate: Date?): Builder = apply { this.publishDate = publishDate }
        fun build(): Content = Content(articleId, type, authorId, keywords, publishDate)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
