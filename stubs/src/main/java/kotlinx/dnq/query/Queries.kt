// Stand-in for the entity store library's query functions: building, combining and reading typed queries.
@file:JvmName("Queries")
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.exodus.query.And
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.Or
import jetbrains.exodus.query.PropertyCompare
import jetbrains.exodus.query.PropertyEqual
import jetbrains.exodus.query.UnaryNot
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd
import kotlinx.dnq.util.entityType
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.jvm.jvmErasure

// ---- making queries

private fun <T : XdEntity> XdQuery<T>.derive(compute: (List<Entity>) -> List<Entity>): XdQuery<T> =
    XdQueryImpl(EntityIterableBase { compute(entityIterable.toList()) }, entityType)

private fun <S : XdEntity> XdEntityType<S>.queryOver(compute: () -> List<Entity>): XdQuery<S> =
    XdQueryImpl(EntityIterableBase(compute), this)

fun <T : XdEntity> XdEntityType<T>.query(node: NodeBase): XdQuery<T> = all().query(node)

fun <T : XdEntity> XdQuery<T>.query(node: NodeBase): XdQuery<T> =
    XdQueryImpl(entityType.entityStore.queryEngine.query(entityIterable, entityType.entityType, node), entityType)

@JvmName("queryOf") fun <T : XdEntity> query(query: XdQuery<T>, node: NodeBase): XdQuery<T> = query.query(node)

fun <T : XdEntity> XdEntityType<T>.filter(clause: FilteringContext.(T) -> NodeBase): XdQuery<T> = all().filter(clause)

fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> NodeBase): XdQuery<T> =
    derive { list -> list.filter { FilteringContext.clause(it.toXd()).matches(it) } }

/** The same filter, written as a clause over the context and the entity: filter { ctx, e -> ctx.eq(e.name, name) }. */
@JvmName("filterWithContext")
fun <T : XdEntity> XdEntityType<T>.filter(clause: (FilteringContext, T) -> Any): XdQuery<T> = all().filter(clause)

@JvmName("filterWithContext")
fun <T : XdEntity> XdQuery<T>.filter(clause: (FilteringContext, T) -> Any): XdQuery<T> =
    derive { list -> list.filter { (clause(FilteringContext, it.toXd()) as NodeBase).matches(it) } }

fun <T : XdEntity> XdEntityType<T>.emptyQuery(): XdQuery<T> = XdQueryImpl(EntityIterableBase.EMPTY, this)

fun <T : XdEntity> XdEntityType<T>.queryOf(vararg elements: T?): XdQuery<T> {
    val entities = elements.filterNotNull().map { it.entity }
    return queryOver { entities.distinctBy { it.id } }
}

@JvmName("queryOfType")
fun <T : XdEntity> queryOf(entityType: XdEntityType<T>, vararg elements: T?): XdQuery<T> = entityType.queryOf(*elements)

@JvmName("emptyQueryOfType")
fun <T : XdEntity> emptyQuery(entityType: XdEntityType<T>): XdQuery<T> = entityType.emptyQuery()

fun <T : XdEntity> Iterable<Entity>.asQuery(entityType: XdEntityType<T>): XdQuery<T> = XdQueryImpl(this, entityType)

@JvmName("asQueryOfTyped")
fun <T : XdEntity> Iterable<T>.asQuery(entityType: XdEntityType<T>): XdQuery<T> = entityType.queryOver { map { it.entity } }

fun <T : XdEntity> Sequence<T>.asQuery(entityType: XdEntityType<T>): XdQuery<T> = entityType.queryOver { map { it.entity }.toList() }

// ---- nodes

private fun <R : XdEntity, V> KProperty1<R, V>.node(description: String, test: (V?) -> Boolean): NodeBase = XdPropertyNode(this, description, test)

private fun sameValue(a: Any?, b: Any?): Boolean = when {
    a is XdEntity && b is XdEntity -> a.entity.id == b.entity.id && a.entity.type == b.entity.type
    a is Boolean && !a && b == null || b is Boolean && !b && a == null -> true
    else -> PropertyEqual.valuesEqual(a, b)
}

private fun compareToValue(a: Any?, b: Any, test: (Int) -> Boolean) = a != null && test(PropertyCompare.compareValues(a, b))

infix fun <R : XdEntity, T : Comparable<*>> KProperty1<R, T?>.eq(value: T?): NodeBase = node("== $value") { sameValue(it, value) }

@JvmName("eqLink")
infix fun <R : XdEntity, T : XdEntity> KProperty1<R, T?>.eq(value: T?): NodeBase = node("== $value") { sameValue(it, value) }

infix fun <R : XdEntity, T : Comparable<*>> KProperty1<R, T?>.ne(value: T?): NodeBase = node("!= $value") { !sameValue(it, value) }

@JvmName("neLink")
infix fun <R : XdEntity, T : XdEntity> KProperty1<R, T?>.ne(value: T?): NodeBase = node("!= $value") { !sameValue(it, value) }

infix fun <R : XdEntity, T : Comparable<T>> KProperty1<R, T?>.lt(value: T): NodeBase = node("< $value") { compareToValue(it, value) { c -> c < 0 } }
infix fun <R : XdEntity, T : Comparable<T>> KProperty1<R, T?>.le(value: T): NodeBase = node("<= $value") { compareToValue(it, value) { c -> c <= 0 } }
infix fun <R : XdEntity, T : Comparable<T>> KProperty1<R, T?>.gt(value: T): NodeBase = node("> $value") { compareToValue(it, value) { c -> c > 0 } }
infix fun <R : XdEntity, T : Comparable<T>> KProperty1<R, T?>.ge(value: T): NodeBase = node(">= $value") { compareToValue(it, value) { c -> c >= 0 } }

/** Matches entities whose string property contains [value], ignoring case. */
infix fun <R : XdEntity> KProperty1<R, String?>.contains(value: String): NodeBase = node("contains $value") { it?.contains(value, ignoreCase = true) == true }

/** Matches entities whose to-many link (or query property) holds [entity]. */
@JvmName("containsLink")
infix fun <R : XdEntity, T : XdEntity> KProperty1<R, XdQuery<T>>.contains(entity: T): NodeBase =
    node("contains $entity") { query -> query?.entityIterable?.any { it.id == entity.entity.id } == true }

fun <R : XdEntity, T : XdEntity> contains(property: KProperty1<R, XdQuery<T>>, entity: T): NodeBase = property contains entity

infix fun <R : XdEntity> KProperty1<R, String?>.startsWith(value: String): NodeBase = node("starts with $value") { it != null && it.regionMatches(0, value, 0, value.length) }

/** Matches entities whose link target matches [node]. */
infix fun <R : XdEntity, T : XdEntity> KProperty1<R, T?>.matches(node: NodeBase): NodeBase = node("matches $node") { it != null && node.matches(it.entity) }

@JvmName("matchesMany")
infix fun <R : XdEntity, T : XdEntity> KProperty1<R, XdQuery<T>>.matches(node: NodeBase): NodeBase =
    node("matches $node") { query -> query?.entityIterable?.any { node.matches(it) } == true }

fun eq(propertyName: String, value: Comparable<*>?): NodeBase = PropertyEqual(propertyName, value)

/** The stored property of the name equals the value. */
@JvmName("eqByName")
infix fun String.eq(value: Comparable<*>?): NodeBase = PropertyEqual(this, value)

@JvmName("eqLinkOf")
fun <R : XdEntity, T : XdEntity> eq(property: KProperty1<R, T?>, value: T?): NodeBase = property eq value
@JvmName("eqOf") fun <R : XdEntity, T : Comparable<*>> eq(property: KProperty1<R, T?>, value: T?): NodeBase = property eq value
@JvmName("neLinkOf")
fun <R : XdEntity, T : XdEntity> ne(property: KProperty1<R, T?>, value: T?): NodeBase = property ne value
@JvmName("neOf") fun <R : XdEntity, T : Comparable<*>> ne(property: KProperty1<R, T?>, value: T?): NodeBase = property ne value

/** Matches entities whose stored string property [this] (a property name) starts with [value]. */
infix fun String.startsWith(value: String): NodeBase = jetbrains.exodus.query.PropertyStartsWith(this, value)

infix fun NodeBase.and(that: NodeBase): NodeBase = if (this === None || that === None) None else And(this, that)
infix fun NodeBase.or(that: NodeBase): NodeBase = if (this === None) that else if (that === None) this else Or(this, that)
fun not(node: NodeBase): NodeBase = UnaryNot(node)
@JvmName("andOf") fun and(left: NodeBase, right: NodeBase): NodeBase = left and right
@JvmName("orOf") fun or(left: NodeBase, right: NodeBase): NodeBase = left or right
@JvmName("notExtension") fun NodeBase.not(): NodeBase = UnaryNot(this)

// ---- combining

infix fun <T : XdEntity> XdQuery<T>.union(that: XdQuery<T>): XdQuery<T> {
    val other = that
    return derive { (it + other.entityIterable).distinctBy { e -> e.id } }
}

operator fun <T : XdEntity> XdQuery<T>.plus(entity: T?): XdQuery<T> = if (entity == null) this else plus(entityType.queryOf(entity))

@JvmName("unionOf")
fun <T : XdEntity> union(left: XdQuery<T>, right: XdQuery<T>): XdQuery<T> = left union right

infix operator fun <T : XdEntity> XdQuery<T>.plus(that: XdQuery<T>): XdQuery<T> {
    val other = that
    return derive { it + other.entityIterable }
}

infix fun <T : XdEntity> XdQuery<T>.intersect(that: XdQuery<T>): XdQuery<T> {
    val other = that
    return derive { list -> val ids = other.entityIterable.map { it.id }.toSet(); list.filter { it.id in ids }.distinctBy { it.id } }
}

infix fun <T : XdEntity> XdQuery<T>.exclude(that: XdQuery<T>): XdQuery<T> {
    val other = that
    return derive { list -> val ids = other.entityIterable.map { it.id }.toSet(); list.filter { it.id !in ids } }
}

infix fun <T : XdEntity> XdQuery<T>.exclude(entity: T?): XdQuery<T> = if (entity == null) this else exclude(entityType.queryOf(entity))

fun <T : XdEntity> XdQuery<T>.distinct(): XdQuery<T> = derive { it.distinctBy { e -> e.id } }

fun <T : XdEntity, S : XdEntity> XdQuery<T>.filterIsInstance(entityType: XdEntityType<S>): XdQuery<S> {
    val source = this
    return entityType.queryOver {
        val types = entityType.entityStore.modelMetaData?.let { m ->
            listOf(entityType.entityType) + (m.getEntityMetaData(entityType.entityType)?.allSubTypes ?: emptyList())
        }?.toSet() ?: setOf(entityType.entityType)
        source.entityIterable.filter { it.type in types }
    }
}

// ---- sorting

private fun sortKeyCompare(a: Any?, b: Any?, ascending: Boolean): Int {
    val c = when {
        a == null && b == null -> 0
        a == null -> 1
        b == null -> -1
        else -> PropertyCompare.compareValues(a, b)
    }
    return if (ascending) c else -c
}

private fun <T : XdEntity> XdQuery<T>.sortedByKey(ascending: Boolean, key: (T) -> Any?): XdQuery<T> =
    derive { list -> list.map { it to key(it.toXd()) }.sortedWith { a, b -> sortKeyCompare(a.second, b.second, ascending) }.map { it.first } }

fun <T : XdEntity> XdQuery<T>.sortedBy(property: KProperty1<T, *>, ascending: Boolean = true): XdQuery<T> =
    sortedByKey(ascending) { XdPropertyNode.readProperty(it, property) }

fun <T : XdEntity, S : XdEntity> XdQuery<T>.sortedBy(linkProperty: KProperty1<T, S?>, property: KProperty1<S, *>, ascending: Boolean = true): XdQuery<T> =
    sortedByKey(ascending) { XdPropertyNode.readProperty(it, linkProperty)?.let { s -> XdPropertyNode.readProperty(s, property) } }

fun <T : XdEntity, S : XdEntity> XdQuery<T>.sortedBy(
    entityClass: KClass<T>?, linkProperty: KProperty1<T, S?>, linkClass: KClass<S>, property: KProperty1<S, *>, ascending: Boolean = true
): XdQuery<T> = sortedBy(linkProperty, property, ascending)

// ---- following links

@Suppress("UNCHECKED_CAST")
private fun <S : XdEntity> targetType(property: KProperty1<*, *>, many: Boolean): XdEntityType<S> {
    val type = if (many) property.returnType.arguments.first().type!! else property.returnType
    return (type.jvmErasure as KClass<S>).entityType
}

fun <T : XdEntity, S : XdEntity> XdQuery<T>.mapDistinct(property: KProperty1<T, S?>): XdQuery<S> {
    val source = this
    return targetType<S>(property, false).queryOver {
        source.entityIterable.mapNotNull { XdPropertyNode.readProperty(it.toXd(), property)?.entity }.distinctBy { it.id }
    }
}

fun <T : XdEntity, S : XdEntity> XdQuery<T>.flatMapDistinct(property: KProperty1<T, XdQuery<S>>): XdQuery<S> {
    val source = this
    return targetType<S>(property, true).queryOver {
        source.entityIterable.flatMap { XdPropertyNode.readProperty(it.toXd(), property)?.entityIterable ?: emptyList() }.distinctBy { it.id }
    }
}

// ---- reading

fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = entityIterable.asSequence().map { it.toXd<T>() }
fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = Iterable { asSequence().iterator() }
operator fun <T : XdEntity> XdQuery<T>.iterator(): Iterator<T> = asSequence().iterator()
fun <T : XdEntity> XdQuery<T>.toList(): List<T> = asSequence().toList()
fun <T : XdEntity> XdQuery<T>.toMutableList(): MutableList<T> = asSequence().toMutableList()
fun <T : XdEntity> XdQuery<T>.toSet(): Set<T> = asSequence().toSet()

fun <T : XdEntity> XdQuery<T>.first(): T = firstOrNull() ?: throw NoSuchElementException("Query is empty")
fun <T : XdEntity> XdQuery<T>.first(node: NodeBase): T = query(node).first()
fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = entityIterable.firstOrNull()?.toXd()
fun <T : XdEntity> XdQuery<T>.firstOrNull(node: NodeBase): T? = query(node).firstOrNull()
fun <T : XdEntity> XdQuery<T>.single(): T = toList().single()
fun <T : XdEntity> XdQuery<T>.singleOrNull(): T? = toList().singleOrNull()

fun XdQuery<*>.size(): Int = entityIterable.count()
/**
 * In this stub roughSize is the exact count, found by walking the whole query just as size() does,
 * unlike the library, whose roughSize may give a cheaper estimate that can differ from the true
 * size.
 */
fun XdQuery<*>.roughSize(): Int = size()
fun XdQuery<*>.any(): Boolean = entityIterable.iterator().hasNext()
fun <T : XdEntity> XdQuery<T>.any(node: NodeBase): Boolean = query(node).any()
fun XdQuery<*>.none(): Boolean = !any()
fun <T : XdEntity> XdQuery<T>.none(node: NodeBase): Boolean = !any(node)
fun XdQuery<*>.isEmpty(): Boolean = !any()
fun XdQuery<*>.isNotEmpty(): Boolean = any()
val XdQuery<*>.isEmpty: Boolean @JvmName("isEmptyProperty") get() = !any()
val XdQuery<*>.isNotEmpty: Boolean @JvmName("isNotEmptyProperty") get() = any()

operator fun <T : XdEntity> XdQuery<T>.contains(entity: T?): Boolean = entity != null && entityIterable.any { it.id == entity.entity.id }

fun <T : XdEntity> XdQuery<T>.drop(n: Int): XdQuery<T> = derive { it.drop(n) }
fun <T : XdEntity> XdQuery<T>.take(n: Int): XdQuery<T> = derive { it.take(n) }

// ---- changing to-many links

fun <T : XdEntity> XdMutableQuery<T>.addAll(elements: Sequence<T>) = elements.toList().forEach { add(it) }
fun <T : XdEntity> XdMutableQuery<T>.addAll(elements: Iterable<T>) = elements.toList().forEach { add(it) }
fun <T : XdEntity> XdMutableQuery<T>.addAll(elements: XdQuery<T>) = elements.toList().forEach { add(it) }
