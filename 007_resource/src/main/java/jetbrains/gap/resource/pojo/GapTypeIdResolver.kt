/*
 * Supplies Jackson type ids under the CUSTOM mechanism, with Entity as the base type. An Entity
 * instance reports its own $type value as its id. Any other value falls back to the class-name id
 * that ClassNameIdResolver derives from the class passed in, which idFromValueAndType takes from
 * its argument and idFromValue takes from the value itself.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.databind.jsontype.impl.ClassNameIdResolver
import com.fasterxml.jackson.databind.type.TypeFactory
import jetbrains.gap.resource.Entity

class GapTypeIdResolver : ClassNameIdResolver(TypeFactory.defaultInstance().constructType(Entity::class.java), null) {
    override fun getMechanism(): JsonTypeInfo.Id? {
        return JsonTypeInfo.Id.CUSTOM
    }

    override fun idFromValue(value: Any): String {
        return getId(value, value.javaClass)
    }

    override fun idFromValueAndType(value: Any, type: Class<*>): String {
        return getId(value, type)
    }

    private fun getId(value: Any, cls: Class<*>): String {
        when (value) {
            is Entity -> return value.`$type`
            else -> {
                val s = _idFrom(value, cls, _typeFactory)
                return s
            }
        }
    }
}
