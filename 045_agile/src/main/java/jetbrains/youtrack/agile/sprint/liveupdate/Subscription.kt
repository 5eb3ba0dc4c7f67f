package jetbrains.youtrack.agile.sprint.liveupdate

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdSprint

/** A user's live-update stream of a sprint's board, with the backlog it also watches. */
interface Subscription {
    /**
     * The name the first event gives; later requests send it back in the subscription header.
     */
    val id: String
    val sprint: XdSprint
    val owner: TransientEntity
    /** The issues the board's query finds; null when it has no query. */
    val search: Iterable<Entity>?
    val hasSorting: Boolean
    val omitEventNames: Boolean
    var backlogSubscription: BacklogSubscription?

    fun close()
}
