package se.obnetor.frt.statistics

private val mustacheTag = Regex("""\{\{\s*([^{}]+?)\s*\}\}""")

// Replaces each {{name}} with the attribute's text; absent or null attributes give "".
fun String.resolveMustache(attributes: Map<String, Any?>): String =
    mustacheTag.replace(this) { attributes[it.groupValues[1]]?.toString() ?: "" }
