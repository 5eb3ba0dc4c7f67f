/*
 * Keeps a set of text tokens in the text index property of each index target up to date as
 * entities change, and answers token searches against that property. After startListen sorts the
 * text extractors by their listen and target entity types, including subtypes, the processor
 * listens to the store. Before each flush it turns changed source entities into token differences
 * on their targets, or rebuilds a target's whole set when the stored set is non-empty but lacks
 * MARKER. A token that occurs more than once is kept as the plain token plus one multiplier entry
 * holding its count, so removing one occurrence keeps the others. All edits for one pass are
 * collected in a map keyed by target entity id and written once, with MARKER added, by
 * saveChanges.
 */
package jetbrains.jetpass.userManagement.persistence.text.processor

import com.jetbrains.teamsys.dnq.database.TransientSessionImpl
import jetbrains.exodus.bindings.ComparableSet
import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.query.PropertyEqual
import jetbrains.exodus.query.PropertyStartsWith
import jetbrains.exodus.query.metadata.ModelMetaData
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.dnq.TransientStoreSessionAdapter
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.distinct
import kotlinx.dnq.query.drop
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.iterator
import kotlinx.dnq.query.query
import kotlinx.dnq.query.take
import kotlinx.dnq.toXd
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component
import javax.annotation.PostConstruct
import javax.annotation.PreDestroy
import javax.inject.Inject

@Component("textProcessor")
@Scope("local")
class HubTextProcessor @Inject constructor(val store: TransientEntityStore) : TransientStoreSessionAdapter() {

    companion object : KLogging() {
        /**
         * Name of the set-valued property that holds each target's tokens, multiplier entries and
         * MARKER.
         */
        const val TEXT_INDEX_PROPERTY_NAME = "\$text_index\$"

        /**
         * A multiplier entry is the symbol repeated count times, then this separator, then the
         * token; findTokenMultiplier finds an entry by this separator-plus-token suffix.
         */
        private const val TOKEN_MULTIPLIER_SEPARATOR = "\u2aff\u2aff*"
        private const val TOKEN_MULTIPLIER_SYMBOL = "\u2981"

        // A non-empty index that lacks this marker is rebuilt from scratch
        const val MARKER = "7b56ae39-a92e-474b-845a-ee7eea995a39-marker"

        /**
         * Looks up the Spring bean registered as "textProcessor" instead of taking an injected
         * instance.
         */
        @JvmStatic
        fun get(): HubTextProcessor = SpringUtils.resolveBean(HubTextProcessor::class.java, "textProcessor")

        /**
         * Public access to the multiplier entry format, e.g. a token and 2 give two symbols, the
         * separator, then the token.
         */
        fun multiplyToken(token: String, multiplier: Int): String = multiply(token, multiplier)

        // A token occurring N times is stored as N multiplier symbols, the separator and the token itself
        private fun multiply(token: String, multiplier: Int): String = "${TOKEN_MULTIPLIER_SYMBOL.repeat(multiplier)}$TOKEN_MULTIPLIER_SEPARATOR$token"
    }

    /**
     * Every injected extractor; startListen sorts them into the two maps below.
     */
    @Autowired
    var textExtractors: List<TextExtractor<*, *>> = emptyList()
    /**
     * Keyed by listen entity type name and each of its subtypes; empty until updateExtractors
     * runs, so no change is indexed before startListen.
     */
    private var perListenTypeExtractors: Map<String, List<TextExtractor<*, *>>> = emptyMap()
    /**
     * Keyed by target entity type name and each of its subtypes; used for rebuilds and by
     * hasIndexFor.
     */
    private var perTargetTypeExtractors: Map<String, List<TextExtractor<*, *>>> = emptyMap()

    /**
     * Runs before constraints are checked at flush and writes index edits into the same session,
     * so they go out with the flush.
     */
    override fun beforeFlushBeforeConstraints(session: TransientStoreSession, changedEntities: MutableSet<TransientEntityChange>) {
        val indexChanges: MutableMap<EntityId, ComparableSet<String>> = HashMap()

        // Each change becomes one triple per matching extractor; grouping by target lets several
        // changes to one target share one index update, and targets already removed get none.
        changedEntities.asSequence()
                .flatMap { change ->
                    getListenTypeExtractors<XdEntity, XdEntity>(change).map { extractor ->
                        val entity = if (change.changeType == EntityChangeType.REMOVE) change.snapshotEntity else change.transientEntity
                        val xdChange: XdEntity = entity.toXd()
                        Triple(extractor.getIndexTarget(xdChange), extractor, change)
                    }
                }
                .groupBy { (xdTarget, _, _) -> xdTarget }
                .filterKeys { !it.isRemoved }
                .forEach { xdTarget, sources ->
                    val originalTextIndex = xdTarget.getTextIndex()

                    // A set written before the marker existed can't be patched token by token, so
                    // it is replaced by a full rebuild; an empty set is patched.
                    if (originalTextIndex.shouldRebuildIndex()) {
                        xdTarget.rebuildIndex(indexChanges)
                    } else {
                        xdTarget.updateIndex(
                                originalTextIndex,
                                sources.asSequence().map { (_, e, c) -> e to c },
                                indexChanges
                        )
                    }
                }

        saveChanges(session, indexChanges)
    }

    /**
     * Turns each source change into before and after token sets per indexed property and applies
     * them to the target's working set.
     */
    private fun XdEntity.updateIndex(
            originalTextIndex: ComparableSet<String>,
            sources: Sequence<Pair<TextExtractor<XdEntity, XdEntity>, TransientEntityChange>>,
            indexChanges: MutableMap<EntityId, ComparableSet<String>>
    ) {
        sources.forEach { (extractor, change) ->
            val changes: List<PropertyChange> = when (change.changeType) {
                // A new entity has nothing before, so only the added side is set, and only for
                // properties the change names.
                EntityChangeType.ADD -> {
                    filterNames(extractor.properties, change.changedProperties)
                            .map { PropertyChange(emptySet(), it.getValue(change.transientEntity)) }
                }
                // Every indexed property of a removed source loses all its tokens, whether or not
                // it is listed as changed.
                EntityChangeType.REMOVE -> {
                    extractor.properties.map { PropertyChange(it.getValue(change.snapshotEntity), emptySet()) }
                }
                // Old tokens come from the snapshot and new ones from the current entity, so their
                // difference is what the index must lose and gain.
                EntityChangeType.UPDATE -> {
                    filterNames(extractor.properties, change.changedProperties)
                            .map { PropertyChange(it.getValue(change.snapshotEntity), it.getValue(change.transientEntity)) }
                }
            }

            updateIndexChanges(
                    this,
                    originalTextIndex,
                    changes,
                    indexChanges
            )
        }
    }

    /**
     * A null or empty name set means nothing to update and yields an empty list, not the whole
     * list.
     */
    private fun filterNames(list: List<IndexProperty>, allowedNames: Set<String>?): List<IndexProperty> {
        return if (allowedNames.isNullOrEmpty()) {
            emptyList()
        } else {
            list.filter { it.propertyName in allowedNames }
        }
    }

    /**
     * Starts the target from an empty set via reindexEntity, so the old tokens are dropped, not
     * merged.
     */
    private fun XdEntity.rebuildIndex(indexChanges: MutableMap<EntityId, ComparableSet<String>>) {
        perTargetTypeExtractors[entity.type]?.filterIsInstance<TextExtractor<XdEntity, XdEntity>>()?.forEach { extractor ->
            this.reindexEntity(extractor, indexChanges)
        }
    }

    private fun ComparableSet<String>.shouldRebuildIndex(): Boolean {
        return !this.isEmpty() && !this.containsItem(MARKER)
    }

    /**
     * Called only with entries from findTokenMultiplier; the count is the length before the
     * separator, e.g. three symbols give 3, and zero symbols give 1.
     */
    private fun getTokenMultiplier(token: String): Int {
        return token.substringBefore(TOKEN_MULTIPLIER_SEPARATOR).length.takeIf { it > 0 } ?: 1
    }

    private fun <TargetXD : XdEntity> updateIndexChanges(target: TargetXD, originalTextIndex: ComparableSet<String>, changes: List<PropertyChange>, indexChanges: MutableMap<EntityId, ComparableSet<String>>) {
        // The first change to a target in a pass starts from its stored set; later changes in the
        // same pass keep editing that same working set.
        val currentIndexValues = indexChanges.computeIfAbsent(target.entityId) {
            originalTextIndex
        }

        // Only set differences are applied, so a token present both before and after leaves its
        // count unchanged.
        changes.asSequence().forEach { (tokensBefore, tokensAfter) ->
            (tokensBefore - tokensAfter).forEach { token ->
                if (!removeFromIndex(token, currentIndexValues)) {
                    logger.warn { "Trying to remove token '$token' from text index of $target, but it's not there. currentIndexValues=$currentIndexValues" }
                }
            }

            (tokensAfter - tokensBefore).forEach { token ->
                addToIndex(token, currentIndexValues)
            }
        }

        indexChanges[target.entityId] = currentIndexValues
    }

    /**
     * The first occurrence adds the plain token; later ones keep it and raise the count entry,
     * e.g. a third add replaces the count 2 entry with count 3.
     */
    private fun addToIndex(token: String, index: ComparableSet<String>) {
        if (index.containsItem(token)) {
            val tokenMultiplier = findTokenMultiplier(index, token)
            tokenMultiplier?.let { index.removeItem(it) }
            // With no count entry the token stood once, so the second occurrence writes a count of
            // 2.
            val multiplier = if (tokenMultiplier != null) getTokenMultiplier(tokenMultiplier) else 1
            index.addItem(multiply(token, multiplier + 1))
        } else {
            index.addItem(token)
        }
    }

    private fun addToIndex(tokens: Iterable<String>, index: ComparableSet<String>) {
        tokens.forEach { addToIndex(it, index) }
    }

    /**
     * Returns false when the plain token is absent, which updateIndexChanges logs as a warning.
     */
    private fun removeFromIndex(token: String, index: ComparableSet<String>): Boolean {
        if (!index.containsItem(token)) {
            return false
        }

        val tokenMultiplier = findTokenMultiplier(index, token)
        tokenMultiplier?.let { index.removeItem(it) }

        // Count 3 becomes an entry of 2; count 2 leaves only the plain token, which stands for
        // one; a token with no entry has count 1, so the plain token goes.
        val multiplier = if (tokenMultiplier != null) getTokenMultiplier(tokenMultiplier) else 1
        val nextMultiplier = multiplier - 1
        if (nextMultiplier == 0) {
            index.removeItem(token)
        } else if (nextMultiplier > 1) {
            index.addItem(multiply(token, nextMultiplier))
        }

        return true
    }

    /**
     * Returns the first element ending in the separator plus the token, or null when the token has
     * occurred only once.
     */
    private fun findTokenMultiplier(index: ComparableSet<String>, token: String): String? {
        val suffix = "$TOKEN_MULTIPLIER_SEPARATOR$token"
        return index.firstOrNull { it.endsWith(suffix) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <ListenXD : XdEntity, TargetXD : XdEntity> getListenTypeExtractors(change: TransientEntityChange): Sequence<TextExtractor<ListenXD, TargetXD>> {
        val listenEntity = change.transientEntity
        val changedPropertyNames = change.changedProperties
        // A removal consults every extractor for the type, since all its tokens must go; otherwise
        // only extractors reading one of the changed properties apply.
        return when {
            change.changeType == EntityChangeType.REMOVE -> {
                ((perListenTypeExtractors[listenEntity.type] ?: emptyList()) as List<TextExtractor<ListenXD, TargetXD>>).asSequence()
            }
            changedPropertyNames.isNullOrEmpty() -> {
                emptySequence()
            }
            else -> {
                ((perListenTypeExtractors[listenEntity.type] ?: emptyList()) as List<TextExtractor<ListenXD, TargetXD>>)
                        .asSequence()
                        .filter { extractor -> extractor.properties.any { it.propertyName in changedPropertyNames } }
            }
        }
    }

    /**
     * Rebuilds every target type once even if several extractors share it.
     */
    fun rebuildIndex() {
        textExtractors.map { it.targetEntityType }.distinct().forEach { rebuildIndex(it) }
    }

    /**
     * Needs the extractor maps filled by startListen; a type with no extractors is still walked,
     * but nothing is written.
     */
    fun <XD : XdEntity> rebuildIndex(targetType: XdEntityType<XD>) {
        logger.info { "Rebuilding text index for ${targetType.entityType}" }

        val st = System.currentTimeMillis()

        legacyTransactional { txn ->
            val textExtractors = perTargetTypeExtractors[targetType.entityType] ?: emptyList()
            bulkIndexOperation(txn, targetType, 1000) { target: XD, indexChanges: MutableMap<EntityId, ComparableSet<String>> ->
                textExtractors.forEach { extractor ->
                    @Suppress("UNCHECKED_CAST")
                    target.reindexEntity(extractor as TextExtractor<*, XdEntity>, indexChanges)
                }
            }
        }

        val time = System.currentTimeMillis() - st
        logger.info { "Text index for ${targetType.entityType} rebuilt in $time ms" }
    }

    /**
     * Processes entities in packs so each pack's index writes are saved and flushed before the
     * next is read.
     */
    internal fun <XD : XdEntity> bulkIndexOperation(
            txn: TransientStoreSession,
            entityType: XdEntityType<XD>,
            packSize: Int,
            body: (entity: XD, changesTracker: MutableMap<EntityId, ComparableSet<String>>) -> Unit
    ) {
        var processed = 0
        do {
            var time = System.currentTimeMillis()

            // Paging by drop relies on all() returning entities in the same order between packs;
            // e.g. 2500 entities with packSize 1000 give packs of 1000, 1000 and 500.
            val entitiesToIndex = entityType.all().drop(processed).take(packSize)
            var inc = 0
            // A fresh tracker per pack keeps only that pack's sets in memory.
            val changesTracker = HashMap<EntityId, ComparableSet<String>>()
            for (entity in entitiesToIndex) {
                inc++
                body(entity, changesTracker)
            }

            if (inc > 0) {
                saveChanges(txn, changesTracker)
                txn.flush()
                processed += inc

                time = System.currentTimeMillis() - time

                logger.trace { "$processed ${entityType.entityType} entities indexed, last pack took $time ms" }

            } else {
                // A pack with no entities ends the loop.
                return
            }
        } while (true)
    }

    /**
     * Adds tokens from every live source of this target into a fresh set, counting repeats through
     * addToIndex.
     */
    internal fun <ListenXD : XdEntity, TargetXD : XdEntity> TargetXD.reindexEntity(
            textExtractor: TextExtractor<ListenXD, TargetXD>,
            indexChanges: MutableMap<EntityId, ComparableSet<String>>
    ) {
        textExtractor.getIndexSources(this).filterNot { it.isRemoved }.forEach { xdSource ->
            textExtractor.properties.forEach { indexProperty ->
                val targetIndex = indexChanges.computeIfAbsent(this.entityId) { ComparableSet() }
                addToIndex(indexProperty.getValue(xdSource.entity), targetIndex)
            }
        }
    }

    /**
     * Throws for any other session type, because the write goes through addChangeAndRun on the
     * implementation.
     */
    private fun saveChanges(transientSession: TransientStoreSession, changes: Map<EntityId, ComparableSet<String>>) {
        if (transientSession !is TransientSessionImpl) {
            throw IllegalStateException("Cannot update text index because transientSession is not an instance of TransientSessionImpl")
        }

        if (changes.isNotEmpty()) {
            transientSession.addChangeAndRun {
                changes.forEach { (entityId, index) ->
                    index.addItem(MARKER)
                    transientSession.getEntity(entityId).setProperty(TEXT_INDEX_PROPERTY_NAME, index)
                }
                true
            }
        }
    }

    /**
     * Extractor maps are built before the listener is added, so the first flush already sees them.
     */
    @PostConstruct
    fun startListen() {
        updateExtractors()
        store.addListener(this, Int.MAX_VALUE)
    }

    /**
     * Throws when the store has no model meta-data or an extractor's type has no entity meta-data,
     * which stops startup.
     */
    private fun updateExtractors() {
        val modelMetaData = store.modelMetaData
                ?: throw IllegalStateException("Cannot set up text index because model meta-data is not set up")

        val perListen: MutableMap<String, MutableList<TextExtractor<*, *>>> = HashMap()
        val perTarget: MutableMap<String, MutableList<TextExtractor<*, *>>> = HashMap()

        for (textExtractor in textExtractors) {
            // An extractor is listed under its type and each subtype, so changes to subtype
            // entities reach it too.
            listOf(perListen to textExtractor.listenEntityType, perTarget to textExtractor.targetEntityType).forEach { (map, type) ->
                type.thisAndAllSubTypeNames(modelMetaData)
                        .map { typeName -> map.computeIfAbsent(typeName) { ArrayList() } }
                        .forEach { list -> list.add(textExtractor) }
            }
        }

        this.perListenTypeExtractors = perListen
        this.perTargetTypeExtractors = perTarget
    }

    private fun XdEntityType<*>.thisAndAllSubTypeNames(modelMetaData: ModelMetaData): Sequence<String> {
        val entityTypeName = this.entityType
        val entityMetaData =
                modelMetaData.getEntityMetaData(entityTypeName)
                        ?: throw IllegalStateException("Cannot set up text index for $entityTypeName because entity meta-data is not defined for this type ")

        return sequenceOf(entityTypeName) +
                entityMetaData.allSubTypes.asSequence()
    }

    @PreDestroy
    fun stopListen() {
        store.removeListener(this)
    }

    /**
     * Checks the target map, so subtypes of an indexed type also count.
     */
    fun hasIndexFor(entityType: XdEntityType<*>): Boolean = entityType.entityType in perTargetTypeExtractors

    /**
     * Returns entities matching every query token, by equality or by prefix; with no usable tokens
     * the result is empty, not all entities.
     */
    fun <XD : XdEntity> find(entityType: XdEntityType<XD>, query: String, matchPrefix: Boolean, tokenizer: Tokenizer = Tokenizer.SPACE_TOKENIZER): XdQuery<XD> {
        // Entities of XdEvent are searched through their "presentation" property instead of the
        // text index.
        val propertyName = if (entityType == XdEvent) "presentation" else TEXT_INDEX_PROPERTY_NAME
        val queryTokens = tokenizer.tokenize(query).filter(String::isNotEmpty)
        if (queryTokens.any()) {
            return queryTokens.asSequence()
                    .map { queryToken ->
                        entityType.query(
                                if (matchPrefix) {
                                    PropertyStartsWith(propertyName, queryToken)
                                } else {
                                    PropertyEqual(propertyName, queryToken)
                                }
                        )
                    }
                    .reduce { a, b ->
                        a intersect b
                    }
                    .distinct()
        } else {
            return entityType.emptyQuery()
        }
    }

    /**
     * Token sets of one indexed property before and after a change; either side is empty for an
     * added or removed source.
     */
    data class PropertyChange(val tokensBefore: Set<String>, val tokensAfter: Set<String>)
}
