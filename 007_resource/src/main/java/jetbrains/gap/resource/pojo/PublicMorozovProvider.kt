/*
 * Looks up Jackson filters in the custom provider first. If that gives no property filter, it
 * falls back to the second provider. push and pop edit the stack of the FilteringFilterProvider
 * that a RootFilterProvider currently holds as root. In every other case they do nothing, so each
 * push should be matched by a pop.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.databind.ser.BeanPropertyFilter
import com.fasterxml.jackson.databind.ser.FilterProvider
import com.fasterxml.jackson.databind.ser.PropertyFilter

class PublicMorozovProvider(val customFilterProvider: FilterProvider,
                            val filterProvider: FilterProvider) : FilterProvider() {

    override fun findFilter(filterId: Any): BeanPropertyFilter {
        return customFilterProvider.findFilter(filterId)
    }

    override fun findPropertyFilter(filterId: Any, valueToFilter: Any?): PropertyFilter {
        val filter = customFilterProvider.findPropertyFilter(filterId, valueToFilter)
        // The custom provider's result comes from a Java API and may be null. In that case
        // filterProvider answers the lookup.
        return filter ?: filterProvider.findPropertyFilter(filterId, valueToFilter)
    }

    fun push(filter: FilteringPropertyFilter) {
        if (customFilterProvider is RootFilterProvider) {
            val root = customFilterProvider.root
            if (root is FilteringFilterProvider)
                root.stack.push(filter)
        }
    }

    fun pop() {
        if (customFilterProvider is RootFilterProvider) {
            val root = customFilterProvider.root
            if (root is FilteringFilterProvider)
                root.stack.pop()
        }
    }
}
