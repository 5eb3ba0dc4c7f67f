package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.exodus.query.LinkNotNull
import jetbrains.gap.filter.query.context.execute.ConstValuePattern
import jetbrains.gap.filter.query.context.execute.ExecutableContextBundle
import jetbrains.gap.filter.query.context.execute.FieldExecutor
import jetbrains.gap.filter.query.context.execute.Sort
import jetbrains.gap.filter.query.context.execute.TupleExecutor
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern

import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.util.getEntityType

/**
 * Base for a bundle that registers sorts, filters and tuple filters that turn request values into
 * XdQuery results over entities of XD.
 */
abstract class XdFieldExecutorBundle<XD : XdEntity>(entityType: XdEntityType<out XD>) : ExecutableContextBundle<XdQuery<out XD>>() {

    /**
     * XdEntityType is covariant, so the out-projected constructor argument is already an
     * XdEntityType<XD>, which the helpers below use to take KProperty1<XD, ...> and return
     * XdQuery<XD>.
     */
    val entityType: XdEntityType<XD> = entityType

    // The entity class is the class enclosing the entity type companion object
    val entityClass: KClass<XD>
        get() = entityType::class.java.enclosingClass.kotlin as KClass<XD>

    /**
     * Valid sorting should be defined as eXodus DB fields!
     * E.g. if you need to sort via `member.login`:
     *
     * sort(XdGroup::members, XdGroupMember::login, "member.login")
     *
     * sort via member entity, selector to login and ui description will be "member.login"
     */
    fun <V : Comparable<*>> sort(
        property: KProperty1<XD, V?>,
        uiFieldName: String = property.name,
        ascending: Boolean = true
    ) = addSort(
            uiFieldName,
            object : Sort<XdQuery<XD>> {
                // A null asc means the request gave no direction, so ascending decides.
                override fun sort(input: XdQuery<XD>, asc: Boolean?) =
                        input.sortedBy(property, asc ?: ascending)
            }
    )

    /**
     * S must be reified so its class can be passed to sortedBy for the linked property.
     */
    protected inline fun <reified S : XdEntity, V : Comparable<*>> XdFieldExecutorBundle<XD>.sort(
        linkProperty: KProperty1<XD, S?>,
        property: KProperty1<S, V?>,
        uiFieldName: String = linkProperty.name,
        ascByDefault: Boolean = true
    ) = addSort(
            uiFieldName,
            object : Sort<XdQuery<XD>> {
                // Sorts by a property of the linked entity S, and asc null falls back to
                // ascByDefault.
                override fun sort(input: XdQuery<XD>, asc: Boolean?) =
                        input.sortedBy(entityClass, linkProperty, S::class, property, asc ?: ascByDefault)
            }
    )

    /**
     * Basic filter
     * E.g. if you need to filter via `member.login = "Jon"`:
     * you need to declare filter like this:
     *
     * query("member.login", FreeValuePattern("user login"), "Find token with specified member login") { memberLogin ->
     *      val member = XdGroupMember.filter { it.eq(login, memberLogin) }.firstOrNull() ?: return eq(members, emptySet)
     *      return eq(members, setOf(member))
     * }
     *
     */
    fun <V> query(fieldName: String,
                  pattern: ValuePattern<V>,
                  description: String,
                  hidden: Boolean = false,
                  fn: (V) -> XdQuery<out XD>) = addFieldExecutor(
            fieldName,
            object : FieldExecutor() {
                // The pattern parses and checks the raw value before execute gets it.
                override val pattern: ValuePattern<V> = pattern
                override val description = description
                // The cast to V is unchecked, so a value that does not match the pattern's type
                // only fails where fn uses it.
                override fun execute(field: Any?) = fn(field as V)
                override val hidden = hidden
            }
    )

    /**
     * ET is reified so its entity type can be found at call time; the query starts from all
     * entities of ET, not from entityType.
     */
    protected inline fun <reified ET : XD, reified V : XdEntity> queryLinkEquals(
            property: KProperty1<ET, V?>,
            pattern: ValuePattern<V>,
            description: String,
            propertyName: String = property.name,
            hidden: Boolean = false
    ) {
        // Matches entities of ET whose link points to the given entity, so only that exact entity
        // counts as a match.
        query(propertyName, pattern, description, hidden) { store -> getEntityType(ET::class.java).all().query(property eq store) }
    }

    protected inline fun <reified ET : XD, V : Comparable<*>> queryPropertyEquals(
            property: KProperty1<ET, V?>,
            pattern: ValuePattern<V>,
            description: String,
            uiFieldName: String = property.name,
            hidden: Boolean = false
    ) {
        // Compares by the property's database name in ET, so the property must be stored directly
        // on ET.
        query(uiFieldName, pattern, description, hidden) { value ->
            getEntityType(ET::class.java).all().query(eq(property.getDBName(ET::class), value))
        }
    }

    /**
     * Handy const query usage
     * @param description please provide description used in ui
     * @param placeholder should be used in URL to be called
     * @example
     * queryConst("is", "true", "Only existing") {
     *      scripts.activeOnly()
     * }
     * call via URL?filter=is("true")
     */
    fun queryConst(
        fieldName: String,
        placeholder: String,
        description: String,
        hidden: Boolean = false,
        fn: () -> XdQuery<out XD>
    ) = query(
            fieldName,
            ConstValuePattern(placeholder, description, hidden),
            description,
            hidden
    ) { fn() }

    /**
     * Handy mapping to filter type
     * @see [queryConst]
     */
    fun queryIs(
        placeholder: String,
        description: String,
        hidden: Boolean = false,
        fn: () -> XdQuery<out XD>
    ) = queryConst("is", placeholder, description, hidden, fn)

    /**
     * Handy mapping to filter type
     * @see [queryConst]
     */
    fun queryHas(
        placeholder: String,
        description: String,
        hidden: Boolean = false,
        fn: () -> XdQuery<out XD>
    ) = queryConst("has", placeholder, description, hidden, fn)


    /**
     * The uiFieldName becomes the placeholder, so the filter is called as has(<uiFieldName>).
     */
    protected inline fun <reified ET : XD, V : Comparable<*>> queryHasProperty(
            property: KProperty1<ET, V?>,
            description: String,
            uiFieldName: String = property.name
    ) {
        // Keeps only entities of ET whose property is set, the filter given under the "has" name.
        queryHas(uiFieldName, description, false) { getEntityType(ET::class.java).all().query(property ne null) }
    }

    protected inline fun <reified ET : XD, reified V : XdEntity> queryHasLink(
            property: KProperty1<ET, V?>,
            description: String,
            uiFieldName: String = property.name
    ) {
        // Same check as queryHasProperty, applied to a single link instead of a plain value.
        queryHas(uiFieldName, description, false) { getEntityType(ET::class.java).all().query(property ne null) }
    }

    protected inline fun <reified ET : XD, reified V : XdEntity> queryHasAny(
            property: KProperty1<ET, XdQuery<out V>?>,
            description: String,
            uiFieldName: String = property.name,
            hidden: Boolean = false
    ) {
        // The "has" query is built fresh on each call, not once at registration.
        queryHas(uiFieldName, description, hidden) {
            val propertyEntityType = getEntityType(ET::class.java)
            // LinkNotNull works on the link's database name, resolved against the entity type of
            // ET, so the result keeps entities with at least one linked entity.
            propertyEntityType.all().query(LinkNotNull(property.getDBName(propertyEntityType)))
        }
    }

    /**
     * Compose simple filters, and provide handy one-step usage
     */
    fun <V, W> tuple(
            tupleName: String,
            description: String,
            field1: Pair<String, ValuePattern<V>>,
            field2: Pair<String, ValuePattern<W>>,
            hidden: Boolean = false,
            fn: (V, W) -> XdQuery<out XD>
    ) = addTupleExecutor(tupleName, object : TupleExecutor() {
        // A field missing from matchers gives null, which the unchecked cast passes on to fn, so
        // fn must accept null for each field.
        override fun execute(matchers: Map<String, ValueMatcher<*>>) = fn(
                matchers[field1.first]?.value as V,
                matchers[field2.first]?.value as W
        )

        override val description = description
        // The pattern map is keyed by field name, and execute looks values up under the same keys.
        override val patterns = mapOf(field1, field2)
        override val hidden = hidden
    })

    /**
     * Lighter version of [tuple], just execute passed function.
     */
    fun <V> tuple(
            tupleName: String,
            description: String,
            field1: Pair<String, ValuePattern<V>>,
            hidden: Boolean = false,
            fn: (V) -> XdQuery<out XD>
    ) = addTupleExecutor(tupleName, object : TupleExecutor() {
        // As in the two-field tuple, a missing field reaches fn as null, because the cast to V is
        // not checked at runtime.
        override fun execute(matchers: Map<String, ValueMatcher<*>>) = fn(matchers[field1.first]?.value as V)
        override val description = description
        override val patterns = mapOf(field1)
        override val hidden = hidden
    })
}
