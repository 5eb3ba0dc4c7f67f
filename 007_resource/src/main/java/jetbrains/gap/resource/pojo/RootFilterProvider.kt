/*
 * Gets property filters from a root provider, which is rebuilt through Jersey's entity-filtering
 * ObjectProvider whenever the filter id contains a dot. Until a root exists, lookups go to
 * GapFilteringJsonProvider's do-nothing provider.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.databind.ser.BeanPropertyFilter
import com.fasterxml.jackson.databind.ser.FilterProvider
import com.fasterxml.jackson.databind.ser.PropertyFilter
import org.glassfish.jersey.message.filtering.spi.ObjectProvider

class RootFilterProvider(private val annotations: Array<Annotation>, private val objectProvider: ObjectProvider<FilterProvider>) : FilterProvider() {
    var root: FilterProvider? = null

    override fun findFilter(filterId: Any): BeanPropertyFilter {
        throw UnsupportedOperationException()
    }

    override fun findPropertyFilter(filterId: Any, valueToFilter: Any?): PropertyFilter {
        if (filterId is String && filterId.contains(".")) {
            // valueToFilter must be non-null here, or the !! throws. The rebuilt root stays in
            // place for later lookups whose ids have no dot.
            root = objectProvider.getFilteringObject(valueToFilter!!.javaClass, true, *annotations) as FilterProvider
        }
        val currentRoot = root
        if (currentRoot == null) {
            return GapFilteringJsonProvider.doNothingFilterProvider.findPropertyFilter(filterId, valueToFilter)
        }
        return currentRoot.findPropertyFilter(filterId, valueToFilter)
    }
}
