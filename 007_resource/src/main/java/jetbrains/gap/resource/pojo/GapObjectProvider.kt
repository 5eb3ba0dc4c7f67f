/*
 * Turns the request's fields query parameter into a Jackson FilterProvider for each response.
 * ApiError types always get the serialize-all provider. Filterable or Map entities get their query
 * parsed into a tree, which addFields and addField copy into nested GapObjectGraph nodes; the root
 * graph is then passed to the injected transformer. Without a fields parameter, no filter is
 * returned.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.databind.ser.FilterProvider
import jetbrains.gap.fields.query.FieldsQuery
import jetbrains.gap.grammar.FieldsParser
import jetbrains.gap.resource.error.ApiError
import jetbrains.gap.resource.get
import org.glassfish.jersey.message.filtering.spi.FilteringHelper
import org.glassfish.jersey.message.filtering.spi.ObjectGraph
import org.glassfish.jersey.message.filtering.spi.ObjectGraphTransformer
import org.glassfish.jersey.message.filtering.spi.ObjectProvider
import java.lang.reflect.Type
import javax.inject.Inject
import javax.inject.Provider
import javax.ws.rs.core.UriInfo

class GapObjectProvider: ObjectProvider<FilterProvider> {
    @Inject
    private lateinit var transformer: ObjectGraphTransformer<FilterProvider>
    @Inject
    private lateinit var uriInfo: Provider<UriInfo>

    /**
     * A single-slot cache kept on this instance. Each newly built graph replaces it, so
     * alternating between two queries rebuilds the graph every time.
     */
    private var recentFilteringGraph: GapObjectGraph? = null

    override fun getFilteringObject(genericType: Type, forWriter: Boolean, vararg annotations: Annotation?): FilterProvider? {
        if (genericType is Class<*> && ApiError::class.java.isAssignableFrom(genericType)) {
            return GapFilteringJsonProvider.serializeAllFilterProvider
        }

        val entityClass = FilteringHelper.getEntityClass(genericType)
        // Map results pass this check too, so they can be filtered even when they are not
        // filterable entity classes.
        if (FilteringHelper.filterableEntityClass(entityClass) || Map::class.java.isAssignableFrom(entityClass)) {
            val filteringGraph = createFilteringGraph(genericType, forWriter)
            if (filteringGraph != null) {
                return transformer.transform(filteringGraph)
            }
        }

        return null
    }

    private fun createFilteringGraph(genericType: Type, forWriter: Boolean): ObjectGraph? {
        val queryPart: String? = uriInfo.get().get("fields")
        if (queryPart != null) {
            val clazz = FilteringHelper.getEntityClass(genericType)
            val graph = recentFilteringGraph
            // reuse the graph built for the previous identical query and entity class
            if (graph != null && graph.query == queryPart && graph.getEntityClass() == clazz) {
                return graph
            }

            val newGraph = GapObjectGraph(queryPart, clazz)
            val fieldsQuery = FieldsQuery.parse(queryPart)
            val tree: FieldsParser.FieldsQueryContext = fieldsQuery.tree
            val fieldsCtx: FieldsParser.FieldsContext = tree.fields()
            addFields(newGraph, fieldsCtx, forWriter)
            // The graph is stored only after it is fully built, so a later reuse never sees a
            // partial graph.
            recentFilteringGraph = newGraph
            return newGraph
        } else return null
    }

    private fun addFields(graph: GapObjectGraph, fieldsCtx: FieldsParser.FieldsContext, forWriter: Boolean) {
        fieldsCtx.f.forEach {
            addField(graph, it, forWriter)
        }
    }

    /**
     * Every field becomes a subgraph, and a leaf gets an empty one; the fields set is never
     * filled. A nested field list recurses through addFields, and a single nested field recurses
     * through addField.
     */
    private fun addField(graph: GapObjectGraph, fieldCtx: FieldsParser.FieldContext, forWriter: Boolean) {
        val fieldName: String = fieldCtx.name.text
        val sub = GapObjectGraph()
        if (fieldCtx.fields() != null) {
            val fieldsCtx: FieldsParser.FieldsContext = fieldCtx.fields()
            addFields(sub, fieldsCtx, forWriter)
            graph.addSubgraph(fieldName, sub)
        } else if (fieldCtx.field() != null) {
            val subCtx: FieldsParser.FieldContext = fieldCtx.field()
            addField(sub, subCtx, forWriter)
            graph.addSubgraph(fieldName, sub)
        } else {
            graph.addSubgraph(fieldName, sub)
        }
    }
}
