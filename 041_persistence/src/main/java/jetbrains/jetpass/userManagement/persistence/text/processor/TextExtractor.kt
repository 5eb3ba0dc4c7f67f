package jetbrains.jetpass.userManagement.persistence.text.processor

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import kotlinx.dnq.util.getDBName
import kotlin.reflect.KProperty1

/**
 * Says which properties of the listened entity type go into the text index of which target
 * entity: the entity itself, or another one it leads to (a user, for a contact).
 */
class TextExtractor<L : XdEntity, T : XdEntity>(
    val listenEntityType: XdEntityType<L>,
    val targetEntityType: XdEntityType<T>,
    val properties: List<IndexProperty>,
    private val sources: (T) -> Sequence<L>,
    private val target: (L) -> T?
) {
    /** The entity whose index the listened entity's values go into. */
    fun getIndexTarget(source: L): T =
        target(source) ?: throw IllegalStateException("$source has no ${targetEntityType.entityType} to index its text in")

    /** The listened entities whose values are in the target's index. */
    fun getIndexSources(target: T): Sequence<L> = sources(target)

    override fun toString() = "TextExtractor(${listenEntityType.entityType} -> ${targetEntityType.entityType})"
}

/** Collects the indexed properties of a listened entity type. */
open class TextExtractorBuilder<L : XdEntity>(val listenEntityType: XdEntityType<L>) {
    /**
     * Filled by prop calls in order; the built extractor is given this same list.
     */
    val properties = ArrayList<IndexProperty>()

    /** A stored string property, split by the tokenizer. */
    fun prop(property: KProperty1<L, String?>, tokenizer: Tokenizer = Tokenizer.SPACE_TOKENIZER) {
        // Uses the stored name, so the value is read straight from the entity.
        val name = property.getDBName(listenEntityType)
        properties.add(object : IndexProperty {
            override val propertyName = name
            override fun getValue(entity: Entity) = tokens(entity.getProperty(name) as String?, tokenizer)
        })
    }

    /** A value computed from the entity; it is indexed when the entity is added or the index rebuilt. */
    fun prop(tokenizer: Tokenizer = Tokenizer.SPACE_TOKENIZER, value: L.() -> String?) {
        properties.add(object : IndexProperty {
            // There is no stored name, so no single property update can point to this value. It is
            // indexed only on add and rebuild.
            override val propertyName = ""
            override fun getValue(entity: Entity): Set<String> {
                // A removed entity gives no tokens and its values are not read.
                if (entity is TransientEntity && entity.isRemoved) return emptySet()
                // A value that throws a RuntimeException counts as no value and gives no tokens.
                return tokens(try { entity.toXd<L>().value() } catch (e: RuntimeException) { null }, tokenizer)
            }
        })
    }

    /**
     * Null or empty gives no tokens. Empty tokens are dropped and repeats are kept once.
     */
    private fun tokens(value: String?, tokenizer: Tokenizer): Set<String> =
        if (value.isNullOrEmpty()) emptySet() else tokenizer.tokenize(value).filter { it.isNotEmpty() }.toSet()
}

/** The builder of an extractor whose target is another entity: [target] leads there, [sources] back. */
class TextExtractorTargetBuilder<L : XdEntity, T : XdEntity>(
    listenEntityType: XdEntityType<L>,
    val targetEntityType: XdEntityType<T>
) : TextExtractorBuilder<L>(listenEntityType) {
    /**
     * When unset, sources are found by scanning all listened entities for ones that lead to the
     * target.
     */
    var sources: ((T) -> XdQuery<L>)? = null
    /**
     * When unset, the first link of the listened type to the target type or one of its subtypes is
     * used.
     */
    var target: ((L) -> T?)? = null

    fun build(): TextExtractor<L, T> {
        val toTarget = target ?: defaultTarget()
        // Given sources are turned into sequences. Otherwise every listened entity is checked with
        // the target function.
        val toSources = sources?.let { s -> { t: T -> s(t).asSequence() } }
            ?: { t: T -> listenEntityType.all().asSequence().filter { toTarget(it) == t } }
        return TextExtractor(listenEntityType, targetEntityType, properties, toSources, toTarget)
    }

    /** The listened type's link to an entity of the target type. */
    private fun defaultTarget(): (L) -> T? {
        val metaData = listenEntityType.entityStore.modelMetaData?.getEntityMetaData(listenEntityType.entityType)
        // Subtypes count too, so a link to a subtype of the target type is found. Without
        // metadata, only the type itself counts.
        val targetTypes = targetEntityType.entityStore.modelMetaData?.getEntityMetaData(targetEntityType.entityType)
            ?.let { setOf(it.type) + it.allSubTypes } ?: setOf(targetEntityType.entityType)
        // The first matching link in the metadata wins when the type has several.
        val linkName = metaData?.associationEndsMetaData?.firstOrNull { it.oppositeEntityType in targetTypes }?.name
            ?: throw IllegalStateException("${listenEntityType.entityType} has no link to ${targetEntityType.entityType}")
        // A missing link gives null, which getIndexTarget turns into IllegalStateException.
        return { l -> l.entity.getLink(linkName)?.toXd() }
    }
}

/** An extractor that indexes an entity's own properties. */
fun <T : XdEntity> textExtractor(entityType: XdEntityType<T>, build: TextExtractorBuilder<T>.() -> Unit): TextExtractor<T, T> {
    val builder = TextExtractorBuilder(entityType).apply(build)
    // The entity is its own only source and its own target.
    return TextExtractor(entityType, entityType, builder.properties, { sequenceOf(it) }, { it })
}

/** An extractor that indexes the listened entities' properties in the target entity's index. */
fun <L : XdEntity, T : XdEntity> textExtractor(
    listenEntityType: XdEntityType<L>,
    targetEntityType: XdEntityType<T>,
    build: TextExtractorTargetBuilder<L, T>.() -> Unit
): TextExtractor<L, T> = TextExtractorTargetBuilder(listenEntityType, targetEntityType).apply(build).build()
