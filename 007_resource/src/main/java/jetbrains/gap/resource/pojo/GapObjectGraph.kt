/*
 * Holds one node of a field-selection tree for Jersey entity filtering: a set of field names and
 * named child graphs added through addSubgraph. Only the root gets a query and entity class. The
 * parent-scoped getters ignore the parent and return the same collections.
 */
package jetbrains.gap.resource.pojo

import org.glassfish.jersey.message.filtering.spi.ObjectGraph
import java.util.HashMap
import java.util.HashSet

class GapObjectGraph(val query: String? = null, private val entityClass: Class<*>? = null) : ObjectGraph {
    private val fields = HashSet<String>()
    private val subgraphs = HashMap<String, ObjectGraph>()

    /**
     * Sub-graphs are built without an entity class, so calling this on them throws.
     */
    override fun getEntityClass() = entityClass ?: throw UnsupportedOperationException("Not expected for sub-graphs")
    override fun getFields(): MutableSet<String> = fields
    override fun getFields(parent: String) = getFields()
    override fun getSubgraphs(): MutableMap<String, ObjectGraph> = subgraphs
    override fun getSubgraphs(parent: String) = getSubgraphs()

    fun addSubgraph(name: String, subgraph: ObjectGraph) {
        subgraphs.put(name, subgraph)
    }
}
