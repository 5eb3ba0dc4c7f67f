/*
 * Converts Jersey's entity-filtering ObjectGraph into a Jackson FilterProvider. The result is a
 * root FilteringPropertyFilter for the entity class and its fields, with nested filters built
 * recursively from the subgraphs, all wrapped in a FilteringFilterProvider.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.databind.ser.FilterProvider

import java.util.HashMap

import org.glassfish.jersey.message.filtering.spi.AbstractObjectProvider
import org.glassfish.jersey.message.filtering.spi.ObjectGraph

class GapFilteringObjectProvider : AbstractObjectProvider<FilterProvider>() {

  public override fun transform(graph: ObjectGraph): FilterProvider {
      val entityClass = graph.entityClass
      val fields = graph.fields
      val subgraphs = graph.subgraphs
      val root = FilteringPropertyFilter(
              entityClass,
              fields,
              createSubFilters(subgraphs)
      )
      return FilteringFilterProvider(root)
  }

  private fun createSubFilters(entitySubGraphs: Map<String, ObjectGraph>): Map<String, FilteringPropertyFilter> {
      val subFilters = HashMap<String, FilteringPropertyFilter>()

      // Top-level subgraphs are queried by the bare field name, and deeper levels go through the
      // overload below using dotted paths.
      for ((fieldName, graph) in entitySubGraphs) {
          val subGraphs = graph.getSubgraphs(fieldName)
          val subSubFilters = if (subGraphs.isEmpty()) emptyMap() else createSubFilters(fieldName, subGraphs)
          val fields = graph.getFields(fieldName)

          val filter = FilteringPropertyFilter(null, fields, subSubFilters)
          subFilters[fieldName] = filter
      }

      return subFilters
  }

  /**
   * Map keys stay plain field names while queries use the full path, so "author" followed by
   * "address" queries "author.address". Recursion stops at a path with no subgraphs.
   */
  private fun createSubFilters(parent: String, entitySubgraphs: Map<String, ObjectGraph>): Map<String, FilteringPropertyFilter> {
      val subFilters = HashMap<String, FilteringPropertyFilter>()
      for ((fieldName, graph) in entitySubgraphs) {
          val path = "$parent.$fieldName"
          val subGraphs = graph.getSubgraphs(path)
          val subSubFilters = if (subGraphs.isEmpty()) emptyMap() else createSubFilters(path, subGraphs)
          val fields = graph.getFields(path)
          subFilters[fieldName] = FilteringPropertyFilter(null, fields, subSubFilters)
      }
      return subFilters
  }
}
