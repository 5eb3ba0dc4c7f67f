/*
 * Deserializes untyped JSON with Jackson's vanilla untyped deserializer and, on the typed path,
 * wraps the resulting map in an entity. deserializeWithType ignores its TypeDeserializer. A JSON
 * object becomes a MappedPojo when clazz is Entity.clazz; otherwise it becomes an instance of
 * POJOFactory's proxy class, built from the map through its first declared constructor. Non-map
 * results are returned unchanged.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.deser.std.UntypedObjectDeserializer.Vanilla
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer
import jetbrains.gap.resource.Entity
import java.util.LinkedHashMap

class GapUntypedEntityDeserializer(val clazz: Class<*>): Vanilla() {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): Any? {
        val deserialize = super.deserialize(p, ctxt)
        return deserialize
    }

    override fun deserializeWithType(jp: JsonParser?, ctxt: DeserializationContext?, typeDeserializer: TypeDeserializer?): Any? {
        when (val result = super.deserialize(jp, ctxt)) {
            is LinkedHashMap<*, *> -> {
                @Suppress("UNCHECKED_CAST")
                val map = result as LinkedHashMap<String, Any>
                if (clazz == Entity.clazz) return MappedPojo(map)
                val proxyClazz = POJOFactory.proxyClass(clazz)
                val proxyConstructor = proxyClazz.declaredConstructors[0]
                return proxyConstructor.newInstance(map)
            }
            else -> return result
        }
    }
}
