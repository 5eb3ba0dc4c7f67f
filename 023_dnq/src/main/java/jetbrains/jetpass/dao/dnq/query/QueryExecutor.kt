package jetbrains.jetpass.dao.dnq.query

import jetbrains.gap.filter.query.FilterQuery
import jetbrains.gap.filter.query.context.execute.Sort
import jetbrains.gap.filter.query.execute.ExecutionException
import jetbrains.jetpass.dao.dnq.api.security.Security
import jetbrains.jetpass.dao.dnq.query.executorBundle.XdFieldExecutorBundle
import jetbrains.jetpass.spring.SpringUtils
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.union

/**
 * Runs queries of the filter language over entities of one type, with the fields of the bundle
 * registered for that type. A type with no bundle understands no field. Results are limited to
 * what the security lets the principal read.
 */
class QueryExecutor<XD : XdEntity>(val entityType: XdEntityType<out XD>, val security: Security<XD>) {

    /** The bundles to find the type's one among; the bundle beans unless given. */
    var fieldExecutorBundles: List<XdFieldExecutorBundle<*>>? = null

    /** The type's bundle; when there are several (the auth modules add fields to the users'), one with the fields of all. */
    private val bundle: XdFieldExecutorBundle<XD>? by lazy {
        // The bundles come from the given list, or from every XdFieldExecutorBundle bean when none
        // is given; only those whose entityType equals this executor's type are kept.
        val bundles = (fieldExecutorBundles ?: SpringUtils.getSpringContext().getBeansOfType(XdFieldExecutorBundle::class.java).values)
            .filter { it.entityType == entityType }
        // A single bundle is used as it is. Several bundles are merged into one, and no bundle at
        // all gives null.
        @Suppress("UNCHECKED_CAST")
        (bundles.singleOrNull() ?: bundles.takeIf { it.isNotEmpty() }?.let { all ->
            object : XdFieldExecutorBundle<XD>(entityType) {}.apply {
                all.forEach { one ->
                    primaryFields += one.primaryFields
                    identityFields += one.identityFields
                    // Executors for the same field are appended rather than replaced, so every
                    // bundle's executors for that field take part.
                    one.fieldExecutors.forEach { (field, executors) -> fieldExecutors.getOrPut(field) { ArrayList() } += executors }
                    one.tupleExecutors.forEach { (tuple, executors) -> tupleExecutors.getOrPut(tuple) { ArrayList() } += executors }
                    // When two bundles define a sort with the same name, the later bundle's sort
                    // replaces the earlier one.
                    sorts.putAll(one.sorts)
                }
            }
        }) as XdFieldExecutorBundle<XD>?
    }

    /**
     * With no bundle, every read makes a new empty bundle, so every field and sort is unknown.
     */
    private val context: XdFieldExecutorBundle<XD>
        get() = bundle ?: object : XdFieldExecutorBundle<XD>(entityType) {}

    fun parse(query: String): ParsedQuery = ParsedQuery(FilterQuery(query, context))

    /**
     * Orders the entities by a sort field of the bundle.
     */
    fun sort(input: XdQuery<out XD>, fieldName: String, asc: Boolean?): XdQuery<out XD> {
        @Suppress("UNCHECKED_CAST")
        val sort = context.sorts[fieldName] as Sort<XdQuery<out XD>>? ?: throw ExecutionException("Unknown sort field [$fieldName]")
        return sort.sort(input, asc)
    }

    inner class ParsedQuery(val filterQuery: FilterQuery) {
        val isSingleton: Boolean
            get() = filterQuery.isSingleton

        fun execute(): XdQuery<XD> {
            // All entities of the type form the universe, and a negation excludes the negated part
            // from it.
            val all = entityType.all()
            val result = filterQuery.execute<XdQuery<XD>>(
                { all },
                { a, b -> a intersect b },
                { a, b -> a union b },
                { all exclude it })
            // The security filter runs on the final result, so negations and unions are limited to
            // what the principal may read.
            return security.filter(result)
        }
    }
}
