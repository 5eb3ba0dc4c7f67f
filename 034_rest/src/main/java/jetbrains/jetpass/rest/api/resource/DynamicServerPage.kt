/*
 * Holds one page of query results with paging links and counts, and writes it to JSON through its
 * own Jackson serializer instead of default bean mapping. The serializer always writes skip,
 * writes prev, next, top and total only when non-null, and writes queriedSingleton only when true.
 * It then writes the extension entries, and last the items as an array under a property name
 * chosen by the caller. CalculatedField pairs a field name with a function over a sequence, and
 * calculate builds one.
 */
package jetbrains.jetpass.rest.api.resource

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import jetbrains.jetpass.sequence.Sequence
import kotlin.reflect.full.memberProperties

@JsonSerialize(using = DynamicServerPage.Serializer::class)
class DynamicServerPage<J>(val prev: String?,
                           val next: String?,
                           val skip: Int,
                           val top: Int?,
                           val total: Int?,
                           val queriedSingleton: Boolean,
                           val itemsPropertyName: String,
                           val items: List<J>,
                           val extensions: Map<String, Any>?
) {

    class Serializer : JsonSerializer<DynamicServerPage<*>>() {

        override fun serialize(value: DynamicServerPage<*>, gen: JsonGenerator, serializers: SerializerProvider?) {
            gen.writeStartObject()

            if (value.prev != null) {
                gen.writeObjectField("prev", value.prev)
            }
            if (value.next != null) {
                gen.writeObjectField("next", value.next)
            }
            // Skip is written on every page, including 0 for the first page.
            gen.writeObjectField("skip", value.skip)

            if (value.top != null) {
                gen.writeObjectField("top", value.top)
            }

            if (value.total != null) {
                gen.writeObjectField("total", value.total)
            }

            // A false value is left out of the output rather than written as false.
            if (value.queriedSingleton) {
                gen.writeObjectField("queriedSingleton", value.queriedSingleton)
            }

            // protect from field name duplication by leaving out extensions with same name
            if (value.extensions != null && !value.extensions.isEmpty()) {
                value.extensions
                        .filterKeys { !protectedFieldNames.contains(it) }
                        .forEach { name, v -> gen.writeObjectField(name, v) }
            }

            // The array key comes from the caller, and writeObject serializes each element with
            // whatever serializer the generator's codec resolves. An empty list still produces an
            // empty array.
            gen.writeArrayFieldStart(value.itemsPropertyName)
            value.items.forEach {
                gen.writeObject(it)
            }
            gen.writeEndArray()

            gen.writeEndObject()
        }

        companion object {
            /**
             * These are the Kotlin property names of this class, such as "prev", "skip", "total"
             * and "items". Extension keys that match any of them are dropped. The list is computed
             * once by reflection.
             */
            private val protectedFieldNames = DynamicServerPage::class
                    .memberProperties
                    .map { it.name }
        }
    }

    /**
     * The execute function receives the whole sequence, so its result can describe more than the
     * current page.
     */
    data class CalculatedField<S>(val name: String, val execute: (jetbrains.jetpass.sequence.Sequence<out S>) -> Any?)

    companion object {

        fun <S> calculate(fieldName: String, calculation: (jetbrains.jetpass.sequence.Sequence<out S>) -> Any?): CalculatedField<S> {
            return CalculatedField(fieldName, calculation)
        }
    }
}
