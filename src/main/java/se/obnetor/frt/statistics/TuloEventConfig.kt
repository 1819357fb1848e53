package se.obnetor.frt.statistics

// The "Tulo" part of the statistics config, read from the plain maps Gson gives for JSON objects.
class TuloEventConfig(
    val tulo: Map<String, Any>,
    val eventTypeMapping: Map<String, EventTypeMapping>?,
    val events: Map<String, EventMapping>?
) {
    // The value of the attribute named by key is looked up in mapping to get the target event name.
    data class EventTypeMapping(val key: String, val mapping: Map<String, String>)

    // Target keys to mustache templates resolved against the event attributes.
    data class EventMapping(val mapping: Map<String, String>)

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun fromMap(config: Map<String, Any>): TuloEventConfig {
            val tulo = config["Tulo"] as? Map<String, Any> ?: emptyMap()
            val eventTypeMapping = (tulo["eventTypeMapping"] as? Map<*, *>)?.entries?.mapNotNull { (name, value) ->
                val entry = value as? Map<*, *> ?: return@mapNotNull null
                val key = entry["key"] as? String ?: return@mapNotNull null
                name.toString() to EventTypeMapping(key, stringMap(entry["mapping"]))
            }?.toMap()
            val events = (tulo["events"] as? Map<*, *>)?.entries?.mapNotNull { (name, value) ->
                val entry = value as? Map<*, *> ?: return@mapNotNull null
                name.toString() to EventMapping(stringMap(entry["mapping"]))
            }?.toMap()
            return TuloEventConfig(tulo, eventTypeMapping, events)
        }

        private fun stringMap(value: Any?): Map<String, String> {
            val map = value as? Map<*, *> ?: return emptyMap()
            return map.entries
                .filter { it.key != null && it.value != null }
                .associate { (k, v) -> k.toString() to v.toString() }
        }
    }
}
