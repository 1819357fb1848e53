package se.obnetor.frt.statistics

class StatisticsEvent(val eventName: String?, val attributes: Map<String, Any?>) {

    fun buildUpon(): Builder = Builder(eventName, attributes)

    class Builder internal constructor(private var eventName: String?, attributes: Map<String, Any?>) {
        private val attributes: MutableMap<String, Any?> = LinkedHashMap(attributes)

        constructor() : this(null, emptyMap())

        // Names the event "viewShow" until event(...) sets another name. It deliberately leaves
        // the "viewName" attribute alone: the interceptor treats viewName == "viewShow" as an
        // article view and then requires isPremium, articleUUID and moduleTitle.
        fun viewShow(): Builder = apply { eventName = VIEW_SHOW }

        fun event(name: String?): Builder = apply { eventName = name }

        fun viewName(name: String?): Builder = attribute("viewName", name)

        fun moduleId(id: String?): Builder = attribute("moduleID", id)

        fun moduleName(name: String?): Builder = attribute("moduleName", name)

        fun moduleTitle(title: String?): Builder = attribute("moduleTitle", title)

        fun attribute(key: String, value: Any?): Builder = apply { attributes[key] = value }

        fun attributes(values: Map<String, Any?>): Builder = apply { attributes.putAll(values) }

        fun build(): StatisticsEvent = StatisticsEvent(eventName, LinkedHashMap(attributes))
    }

    companion object {
        const val VIEW_SHOW = "viewShow"
    }
}
