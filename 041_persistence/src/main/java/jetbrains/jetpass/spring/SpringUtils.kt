package jetbrains.jetpass.spring

import org.springframework.beans.factory.NoSuchBeanDefinitionException
import org.springframework.context.ApplicationContext
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * The program's Spring context, set once by the servlet that builds it, and lazy look-ups of its
 * beans for code that Spring does not create (entities, file-level vals).
 */
object SpringUtils {
    /**
     * Volatile, so a context set on one thread is seen by every other thread without locking.
     */
    @Volatile
    private var context: ApplicationContext? = null

    @JvmStatic
    fun setSpringContext(context: ApplicationContext?) {
        this.context = context
    }

    @JvmStatic
    fun getSpringContext(): ApplicationContext = context ?: throw IllegalStateException("The Spring context is not set up yet")

    /**
     * The bean of the type, or the one with the name when a name is given; null when it is missing
     * and not required.
     */
    @JvmStatic
    @JvmOverloads
    fun <T> resolveBean(type: Class<T>, name: String?, required: Boolean = true): T {
        val found: T? = try {
            // With no context yet this gives null, not an exception; the check below then decides.
            context?.let { if (name != null) it.getBean(name, type) else it.getBean(type) }
        } catch (e: NoSuchBeanDefinitionException) {
            // A missing bean is an error only when it is required.
            if (required) throw e else null
        }
        // Also reached when no context is set; a bean that is not required comes back as null.
        if (found == null && required) throw IllegalStateException("No bean ${name ?: type.name}: the Spring context is not set up yet")
        @Suppress("UNCHECKED_CAST")
        return found as T
    }

    /** A property that looks the bean up on first read, and keeps it once found. */
    inline fun <reified T> bean(name: String? = null, required: Boolean = true): ReadOnlyProperty<Any?, T> =
        BeanProperty(T::class.java, name, required)

    /**
     * Looks the beans up on every read and caches nothing; it throws while no context is set.
     */
    inline fun <reified T> beansOfType(): ReadOnlyProperty<Any?, List<T>> = ReadOnlyProperty { _, _ ->
        getSpringContext().getBeansOfType(T::class.java).values.toList()
    }

    class BeanProperty<T>(private val type: Class<*>, private val name: String?, private val required: Boolean) : ReadOnlyProperty<Any?, T> {
        @Volatile
        private var value: Any? = null

        override fun getValue(thisRef: Any?, property: KProperty<*>): T {
            // Only a found bean is cached; a null from an optional look-up is retried on the next
            // read, so a bean that turns up later is still found.
            val found = value ?: resolveBean(type, name, required)?.also { value = it }
            @Suppress("UNCHECKED_CAST")
            return found as T
        }
    }
}

/** The bean of the property's type (or the named one), looked up on first read. */
inline fun <reified T> bean(name: String? = null, required: Boolean = true): ReadOnlyProperty<Any?, T> =
    SpringUtils.bean(name, required)
