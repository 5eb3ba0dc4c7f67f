package jetbrains.jetpass.rest.api.serialization

import jetbrains.jetpass.rest.api.serialization.impl.JSONSerializer
import jetbrains.jetpass.rest.api.serialization.impl.topologicalSort
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery
import org.springframework.stereotype.Component

/**
 * All JSONSerializer beans of the context, the serializers of subtypes before those of their
 * supertypes, so an object is written by the serializer of its most specific API type.
 */
@Component
class JSONSerializerManager(serializers: List<JSONSerializer<*, *>>) {
    /**
     * findSerializer takes the first match, so this order is what picks the most specific
     * serializer.
     */
    private val serializers = serializers.topologicalSort { a, b ->
        a.sourceType != b.sourceType && a.sourceType.isAssignableFrom(b.sourceType)
    }

    /**
     * Every serializer gets its manager before any of them collects its fields.
     */
    init {
        this.serializers.forEach { it.manager = this }
        this.serializers.forEach { it.collectFields() }
    }

    fun findSerializer(type: Class<*>): JSONSerializer<*, *>? = serializers.firstOrNull { it.sourceType.isAssignableFrom(type) }

    /**
     * An Iterable gives the list of its items (past the query's skip, at most its top), each
     * written with the same query; anything else gives its JSON object with the selected fields.
     */
    fun serialize(source: Any, fieldQuery: FieldQuery): Any {
        if (source is Iterable<*>) {
            // Skip comes first, then top. A negative top means no limit. Skip 2 and top 3 over ten
            // items give the third to fifth. Null items stay null.
            val items = source.asSequence().drop(fieldQuery.skip)
            return (if (fieldQuery.top >= 0) items.take(fieldQuery.top) else items).map { it?.let { item -> serialize(item, fieldQuery) } }.toList()
        }
        val serializer = findSerializer(source.javaClass) ?: throw IllegalArgumentException("No JSON serializer for ${source.javaClass.name}")
        @Suppress("UNCHECKED_CAST")
        return (serializer as JSONSerializer<Any, Any>).write(source, fieldQuery)
    }

    private fun JSONSerializer<Any, Any>.write(source: Any, fieldQuery: FieldQuery): Any {
        // The JSON type needs a no-argument constructor.
        val target = targetType.getDeclaredConstructor().newInstance()
        fieldMapping.forEach { (name, mapping) ->
            if (fieldQuery.isSelected(name, name in fieldsSelectedByDefault)) {
                mapping(source, target, fieldQuery.getSubFieldQuery(name))
            }
        }
        return target
    }
}
