/*
 * Supplies Jackson property filters for serializations rooted at a FilteringPropertyFilter. An id
 * naming the root's class or a supertype of it returns the root and clears the stack. A map gets a
 * filter that admits all of its keys. Other ids are looked up as sub-filters of the filter on top
 * of the public stack, which is only cleared or peeked here.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.databind.ser.BeanPropertyFilter
import com.fasterxml.jackson.databind.ser.FilterProvider
import com.fasterxml.jackson.databind.ser.PropertyFilter
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter
import java.util.Stack
import jetbrains.gap.resource.Entity

class FilteringFilterProvider(val root: FilteringPropertyFilter) : FilterProvider() {
    val stack = Stack<FilteringPropertyFilter>()

    override fun findFilter(filterId: Any): BeanPropertyFilter {
        throw UnsupportedOperationException("Access to deprecated filters not supported")
    }

    override fun findPropertyFilter(filterId: Any, valueToFilter: Any?): PropertyFilter {
        if (filterId is String) {
            if (isRootFilterId(filterId)) {
                stack.clear()
                return root
            } else if (valueToFilter is Map<*, *>) {
                return FilteringPropertyFilter(Map::class.java, valueToFilter.keys as Set<String>)
            } else {
                // Non-root, non-map ids need a current filter; an empty stack throws.
                if (stack.isEmpty()) throw IllegalStateException()
                val subGraphFilter = stack.peek().findSubFilter(filterId)
                if (subGraphFilter != null) {
                    return subGraphFilter
                } else {
                    if (failFast) {
                        throw FilterNotFoundException("filter with id $filterId for value $valueToFilter was not found")
                    }
                }
            }
        }
        // nothing admits no properties, so a non-String id, or a missing sub-filter with failFast
        // off, gives an empty object.
        return nothing
    }

    /**
     * Example with root class Issue: "Issue" by its full name matches. The Entity class name
     * matches if Issue is an Entity. A dotted id matches if it loads as a class Issue extends.
     * Undotted unknown ids never match.
     */
    private fun isRootFilterId(filterId: String): Boolean {
        // A root without an entity class is rejected outright.
        val rootClass = root.entityClass
                ?: throw IllegalStateException("Sub-graph not expected as root filter")
        return when {
            filterId == rootClass.name -> true
            filterId == Entity.clazz.name -> Entity.clazz.isAssignableFrom(rootClass)
            filterId.contains(".") -> try {
                Class.forName(filterId).isAssignableFrom(rootClass)
            } catch (cnfe: ClassNotFoundException) {
                false
            }
            else -> false
        }
    }

    companion object {
        // missing filters fail unless the system property is explicitly "false"
        private val failFast = System.getProperty("jetbrains.gap.resource.filterProvider.failFast") != "false"

        val nothing: SimpleBeanPropertyFilter = SimpleBeanPropertyFilter.filterOutAllExcept()
    }
}
