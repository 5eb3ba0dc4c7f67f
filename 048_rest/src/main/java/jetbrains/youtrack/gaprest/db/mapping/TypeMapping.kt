package jetbrains.youtrack.gaprest.db.mapping

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity

/** The REST entities that stored entities are shown as. */
interface TypeMapping {
    /**
     * Gives the REST entity for a stored entity of any mapped type.
     */
    fun wrap(it: Entity): DatabaseEntity

    /** The stored class and the REST class that all the mapped ones extend. */
    fun getSuperType(): Pair<Class<out BasePersistentClassImpl>, Class<out DatabaseEntity>>

    /**
     * Every mapped REST class; each must have a stored type named "Xd" plus its name, or listing
     * throws.
     */
    fun getAllTypes(): Collection<Class<out DatabaseEntity>>
}
