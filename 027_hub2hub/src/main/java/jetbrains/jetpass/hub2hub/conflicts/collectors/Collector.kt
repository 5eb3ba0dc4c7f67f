package jetbrains.jetpass.hub2hub.conflicts.collectors

import jetbrains.exodus.entitystore.EntityId
import jetbrains.jetpass.hub2hub.Property
import jetbrains.jetpass.hub2hub.conflicts.CompositeKey
import jetbrains.jetpass.hub2hub.conflicts.ConflictReport
import jetbrains.jetpass.hub2hub.conflicts.resolution.MergeConflictResolution
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence

/**
 * Finds the imported entities whose key (compared ignoring case) a local entity has too, and reports each pair as
 * a conflict over [property], to be merged unless the administrator decides otherwise.
 */
abstract class Collector<K, E : XdEntity>(protected val executors: ExecutorsContainer, private val property: String) {
    /** The local entity each imported one was paired with. */
    val matches = LinkedHashMap<EntityId, EntityId>()

    /** The entities compared, of the side the executor runs on. */
    protected abstract fun entities(): Sequence<E>

    /** The key of an entity of the imported side ([remote]) or of the hub's; null leaves it out. */
    protected abstract fun key(entity: E, remote: Boolean): K?

    fun collect(report: ConflictReport) {
        // Each side reads its own keys in its own executor, and only ids and key strings cross
        // between them.
        val locals = executors.local.execute { keys(false) }
        val remotes = executors.remote.execute { keys(true) }
        executors.local.execute {
            remotes.forEach { (key, remote) ->
                val local = locals[key] ?: return@forEach
                // Kept so that scope() lets collectors of dependent entities, such as permissions
                // under a service, pair within matched parents.
                matches[remote.first] = local.first
                report.getOrAddConflict(remote.first, local.first).apply {
                    addConflictingProperty(Property(property, remote.second))
                    // A conflict that an earlier collector already gave a resolution keeps it, so
                    // several keys can add their properties to one conflict.
                    if (resolution == null) resolution = MergeConflictResolution(executors, local.first)
                }
            }
        }
    }

    /**
     * Keys are compared in lower case, so "Admin" and "admin" pair. A CompositeKey shows only its
     * childKey. When two entities on one side share a key, toMap keeps the later one.
     */
    private fun keys(remote: Boolean): Map<String, Pair<EntityId, String>> = entities().mapNotNull { entity ->
        key(entity, remote)?.let { it.toString().lowercase() to (entity.entityId to ((it as? CompositeKey)?.childKey ?: it.toString())) }
    }.toMap()

    /** The local entity an imported one was paired with here, as a key part; an entity's own id on the hub's side. */
    fun scope(entity: XdEntity, remote: Boolean): String? =
        if (remote) matches[entity.entityId]?.toString() else entity.entityId.toString()
}

/** Pairs the entities of a type by one of their values. */
abstract class KeyCollector<E : XdEntity>(
    executors: ExecutorsContainer,
    property: String,
    private val type: XdEntityType<E>,
    private val keyOf: (E) -> String?
) : Collector<String, E>(executors, property) {
    override fun entities() = type.all().asSequence()
    override fun key(entity: E, remote: Boolean) = keyOf(entity)
}
