/*
 * Maps type ids to concrete entity classes for later lookup by id. A scan, of the whole Java
 * classpath or of given URLs, builds a Reflections index, and install() registers every
 * non-abstract subtype of Entity.clazz under getTypeId. Lookups then prefer a registered id and
 * otherwise treat the id as a class name.
 */
package jetbrains.gap.resource.pojo

import java.lang.reflect.Modifier
import java.net.URL
import java.util.HashMap
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.getTypeId
import org.reflections.Reflections
import org.reflections.util.ClasspathHelper
import org.reflections.util.ConfigurationBuilder

object EntityTypeResolver {
    /**
     * Entries are never cleared, so they add up across scans.
     */
    private val classIds = HashMap<String, Class<*>>()
    private lateinit var reflections: Reflections

    fun scanClasspath() {
        reflections = Reflections(ClasspathHelper.forJavaClassPath())
        install()
    }

    fun scanURLs(urls: Array<URL>) {
        reflections = Reflections(ConfigurationBuilder().addUrls(*urls))
        install()
    }

    private fun install() {
        reflections.getSubTypesOf(Entity.clazz)
                .filter { !Modifier.isAbstract(it.modifiers) }
                .forEach {
                    val typeId = getTypeId(it)
                    // Two classes that share a type id fail the whole install with an
                    // IllegalStateException naming both.
                    if (classIds.containsKey(typeId)) {
                        throw IllegalStateException("${classIds[typeId]?.name} and ${it.name} have same names")
                    } else {
                        classIds[typeId] = it
                    }
                }
    }

    /**
     * Returns null if the id is neither registered nor a loadable class name.
     */
    fun getClassForId(id: String): Class<*>? {
        return try {
            if (classIds.containsKey(id)) {
                classIds[id]
            } else {
                Class.forName(id)
            }
        } catch (ex: ClassNotFoundException) {
            null
        }
    }
}
