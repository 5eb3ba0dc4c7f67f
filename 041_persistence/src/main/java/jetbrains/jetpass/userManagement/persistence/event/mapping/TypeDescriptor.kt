package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.util.getDBName
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KProperty1

/**
 * How the audit shows the changes of an entity type: each persisted field (by its stored name) is
 * mapped to a field of the public interface, hidden from the log, or ignored.
 */
class TypeDescriptor(val entityType: XdEntityType<*>, val apiClass: KClass<*>, fields: List<FieldDescriptor>) {
    /**
     * Keyed by stored name; when two descriptors share a name, the later one wins.
     */
    val fields: Map<String, FieldDescriptor> = fields.associateBy { it.persistentField }

    /**
     * False for a field with no descriptor.
     */
    fun isHiddenFromLog(persistentField: String): Boolean = fields[persistentField] is HiddenFromLogFieldDescriptor

    override fun toString() = "${entityType.entityType} -> ${apiClass.simpleName}: ${fields.values.joinToString()}"
}

/** Collects the field mapping of one entity type to its public interface. */
class TypeDescriptorBuilder<XD : XdEntity, API : Any>(val entityType: XdEntityType<XD>, val apiClass: KClass<API>) {
    val fields = ArrayList<FieldDescriptor>()

    /**
     * The name the store uses for the property, which can differ from its Kotlin name.
     */
    private fun persistentName(property: KProperty1<*, *>) = property.getDBName(entityType)

    /** Maps the field to the public field of the getter (without its "get" or "is"); a null getter ignores the field. */
    fun map(property: KProperty1<*, *>, apiGetter: ((@UnsafeVariance API) -> Any?)?) {
        val name = persistentName(property)
        fields.add(if (apiGetter == null) IgnoredFieldDescriptor(name) else MappedFieldDescriptor(name, apiName(apiGetter, property.name)))
    }

    /** Maps a persisted field with no property to the public field of the getter. */
    fun map(persistentField: String, apiGetter: (@UnsafeVariance API) -> Any?) {
        fields.add(MappedFieldDescriptor(persistentField, apiName(apiGetter, persistentField)))
    }

    /** A secret: the change is recorded without its values. */
    fun mapSecret(property: KProperty1<*, *>, apiGetter: ((@UnsafeVariance API) -> Any?)?) {
        fields.add(IgnoredFieldDescriptor(persistentName(property)))
    }

    /** Mapped, but its values are masked in the log. */
    fun mapHiddenFromLog(property: KProperty1<*, *>, apiGetter: (@UnsafeVariance API) -> Any?) {
        val name = persistentName(property)
        fields.add(HiddenFromLogFieldDescriptor(name, apiName(apiGetter, property.name)))
    }

    private fun apiName(getter: Any, fallback: String): String {
        val name = (getter as? KFunction<*>)?.name ?: (getter as? KProperty1<*, *>)?.name ?: return fallback
        // For example, getFullName gives fullName and isBanned gives banned. A getter that is
        // neither a function nor a property reference, such as a lambda, takes the fallback name.
        return name.removePrefix("get").removePrefix("is").replaceFirstChar { it.lowercaseChar() }
    }

    fun build() = TypeDescriptor(entityType, apiClass, fields)
}

/**
 * Runs the block on a new builder and builds from the fields it added, in the order they were
 * added.
 */
fun <XD : XdEntity, API : Any> buildTypeDescriptor(
    entityType: XdEntityType<XD>,
    apiClass: KClass<API>,
    build: TypeDescriptorBuilder<XD, API>.() -> Unit
): TypeDescriptor = TypeDescriptorBuilder(entityType, apiClass).apply(build).build()
