package jetbrains.hub.server.migration.widget

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboard
import kotlinx.dnq.query.asSequence

/**
 * One mapper for all dashboards. Reading into Any gives maps, lists and plain values.
 */
private val mapper = ObjectMapper()

/**
 * Rewrites, in every stored dashboard, the widgets of the old kind (a JSON object whose
 * "componentName" is [oldKey]) into the new kind, their "config" made by [newConfig] from the old one.
 */
fun migrateWidgets(oldKey: String, newKey: String, newConfig: (Any?) -> Map<String, Any?>) {
    XdDashboard.all().asSequence().filter { it.data != null }.forEach { dashboard ->
        var changed = false
        fun rewrite(node: Any?): Any? = when (node) {
            is Map<*, *> -> if (node["componentName"] == oldKey) {
                changed = true
                // The cast to String holds for maps that Jackson reads from JSON objects.
                node.mapKeys { it.key as String }.toMutableMap().apply {
                    this["componentName"] = newKey
                    this["config"] = newConfig(node["config"])
                }
            } else node.mapValues { rewrite(it.value) }
            is List<*> -> node.map { rewrite(it) }
            else -> node
        }
        val data = rewrite(mapper.readValue(dashboard.data, Any::class.java))
        // Written back only when a widget changed, so untouched dashboards keep their stored text
        // as it was.
        if (changed) dashboard.data = mapper.writeValueAsString(data)
    }
}

/** The field of a JSON object; null for anything else. */
infix fun Any?.get(key: String): Any? = (this as? Map<*, *>)?.get(key)

/** A JSON object made by `"name" - value` lines. */
fun json(fields: JsonBuilder.() -> Unit): Map<String, Any?> = JsonBuilder().apply(fields).fields

class JsonBuilder {
    val fields = LinkedHashMap<String, Any?>()

    /**
     * A repeated name replaces the earlier value but keeps its first position.
     */
    operator fun String.minus(value: Any?) {
        fields[this] = value
    }
}
