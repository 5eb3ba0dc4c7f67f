/*
 * Resolves a named sub-resource of an entity from a path segment. doGetSubResource loads the
 * entity through doGet, finds the Kotlin member property with that name, and reads its delegate
 * through POJOFactory, using the source class for POJO entities and the entity's own class
 * otherwise. A mutable property with a LinkDelegate or PropertyDelegate hands off to its metadata
 * factory, and a read-only property with a ReadOnlyDelegate hands off to the delegate's resource
 * and filter. If neither gives a result, an entity found in the map of a @JsonAnyGetter method is
 * wrapped in SingleValueWithSubResources; otherwise NotFoundException is thrown.
 */
package jetbrains.gap.resource.components.impl

import com.fasterxml.jackson.annotation.JsonAnyGetter
import java.lang.reflect.InvocationTargetException
import javax.ws.rs.NotFoundException
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.SubResourceGetter
import jetbrains.gap.resource.components.impl.delegate.SingleValueWithSubResources
import jetbrains.gap.resource.metadata.LinkDelegate
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.ReadOnlyDelegate
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.POJOFactory
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties

interface DelegateBasedSubResourceGetter<Type : Entity> : SubResourceGetter<Type> {
    companion object {
        fun getNotFoundMessage(path: String) = "No subresource for path $path"

        /**
         * Reads the delegate object held for path on this entity; when POJOFactory finds no field,
         * the result is null.
         */
        fun <Type: Entity> getDelegate(entity: Type, path: String): Any? {
            val field = if (entity is POJO) {
                val pojoClazz = entity.sourceClazz
                POJOFactory.getDelegate(pojoClazz, path)
            } else {
                val clazz = entity.javaClass
                POJOFactory.getAndCheckDelegate(clazz, path)
            }

            return field?.get(entity)
        }

        // First parameterless method annotated with @JsonAnyGetter, if any
        fun <Type : Entity> getAnyGetter(entity: Type) =
            entity.javaClass.declaredMethods.find {
                it.parameterCount == 0 && it.getAnnotation(JsonAnyGetter::class.java) != null
            }
    }

    override fun doGetSubResource(path: String): Any {
        // A missing entity throws NotFoundException with no message, unlike the path-specific
        // message at the end.
        val entity = doGet() ?: throw NotFoundException()

        // If no property has this name, property is null, so both delegate branches are skipped
        // and only the any-getter lookup can succeed.
        val property = entity.javaClass.kotlin.memberProperties.filter { it.name == path }.firstOrNull()
        val delegate = getDelegate(entity, path)
        if (delegate != null && property != null) {
            // Any other delegate kind gives a null meta, so lookup falls through to the
            // any-getter.
            if (property is KMutableProperty1) {
                @Suppress("UNCHECKED_CAST")
                val meta = when (delegate) {
                    is LinkDelegate<*, *> -> delegate.meta as MetaData<Type, Any>
                    is PropertyDelegate<*, *> -> delegate.meta as MetaData<Type, Any>
                    else -> null
                }
                if (meta != null) {
                    val resource = meta.factory
                    // A property without a factory is skipped, so the any-getter fallback still runs.
                    if (resource != null) {
                        @Suppress("UNCHECKED_CAST")
                        return resource.getSubResourceForEntity(entity, property as KMutableProperty1<Type, Any>, meta)
                    }
                }
            } else if (property is KProperty1 && delegate is ReadOnlyDelegate<*, *>) {
                @Suppress("UNCHECKED_CAST")
                delegate as ReadOnlyDelegate<Type, Any?>
                // A null resource or a null result also falls through to the any-getter, so
                // read-only delegates do not end the search.
                val resource = delegate.resource
                if (resource != null) {
                    val result = resource.getSubResourceForEntity(entity, property as KProperty1<Type, Any?>, delegate.filter)
                    if (result != null) {
                        return result
                    }
                }
            }
        }

        // Fall back to entries exposed through a @JsonAnyGetter map
        val anyGetter = getAnyGetter(entity)
        if (anyGetter != null) {
            // Method.invoke wraps anything the getter throws, so the cause is rethrown and callers
            // see the original exception.
            try {
                val map = anyGetter.invoke(entity)
                // Only Entity values count: for a map {"owner" to user, "count" to 5}, path
                // "owner" returns the wrapped user, while "count" ends in NotFoundException.
                val subEntity = (map as? Map<*, *>)?.get(path) as? Entity
                if (subEntity != null) {
                    return SingleValueWithSubResources(subEntity)
                }
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
        }

        throw NotFoundException(getNotFoundMessage(path))
    }
}
