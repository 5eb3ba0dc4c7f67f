package jetbrains.youtrack.agile.sprint.notifications

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint

/**
 * Adapter for the sprints of a single agile
 */
class AgileFieldAdapter(private val _agile: XdAgile, private val _sprints: Iterable<XdSprint>) {

    /**
     * Name of the agile
     */
    val name: String
        get() = _agile.name


    /**
     * Returns names of the sprints as comma-separated string
     */
    val value: String
        get() = _sprints.joinToString(", ") { it.name }

    /**
     * Entities of the sprints
     */
    val sprints: Iterable<Entity>
        get() = _sprints.map { it.entity }
}
