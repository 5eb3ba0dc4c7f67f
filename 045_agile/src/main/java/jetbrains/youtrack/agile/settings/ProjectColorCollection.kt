/*
 * Exposes the per-project colors stored on a color-coding entity as a mutable collection of
 * ProjectColor. Writes go straight to the parent entity through setProjectColor, keyed by the
 * project's entity. Reads rebuild ProjectColor objects from the entity's projectColors map on each
 * access. A color id of 0 marks a project as uncolored, so removing or clearing stores 0 instead
 * of dropping an entry.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistence.customfields.FieldStyle
import jetbrains.charisma.persistent.Project
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.XdEntity

class ProjectColorCollection(val parent: ProjectBasedColorCoding) : MutableCollection<ProjectColor> {

    override fun add(element: ProjectColor): Boolean {
        // The color is stored as its numeric id, so a FieldStyle with id "7" is written as 7;
        // project and color must both be set.
        parent.xdEntity.setProjectColor(element.project!!.xdEntity, element.color!!.id.toInt())
        return true
    }

    override fun addAll(elements: Collection<ProjectColor>): Boolean {
        elements.forEach { add(it) }
        return true
    }

    override fun clear() {
        parent.agile!!.projects.forEach { parent.xdEntity.setProjectColor(it.xdEntity, 0) }
    }

    /**
     * Counts the board's projects, not the stored colors, and is 0 when the board or its project
     * list is null.
     */
    override val size: Int
        get() = parent.agile?.projects?.size ?: 0

    override fun contains(element: ProjectColor): Boolean {
        // Matching is by project id only, and the element's own color is not compared.
        val color = projectColorCollection.find { it.project!!.id == element.project!!.id }?.color!!

        return color.id != "0"
    }

    override fun containsAll(elements: Collection<ProjectColor>): Boolean {
        if (elements.isEmpty()) return true

        return elements.all { contains(it) }
    }

    override fun isEmpty(): Boolean {
        // True when every stored color id is "0", and also when the map has no entries.
        return projectColorCollection.all { it.color!!.id == "0" }
    }

    override fun iterator(): MutableIterator<ProjectColor> {
        val sourceIterator = projectColorCollection.iterator()
        // Iterates over a snapshot of the stored colors; removal through the iterator is not supported
        return object : MutableIterator<ProjectColor> {
            override fun hasNext(): Boolean = sourceIterator.hasNext()

            override fun next(): ProjectColor = sourceIterator.next()

            override fun remove() = throw UnsupportedOperationException()
        }
    }
        
    override fun remove(element: ProjectColor): Boolean {
        // Removal writes color 0 for the project, which contains and isEmpty then treat as absent.
        return add(ProjectColor(element.project, FieldStyle(0)))
    }

    override fun removeAll(elements: Collection<ProjectColor>): Boolean {
        elements.forEach { remove(it) }
        return true;
    }

    override fun retainAll(elements: Collection<ProjectColor>): Boolean {
        return true;
    }

    /**
     * Recomputed on every read by wrapping each map key's entity as a Project and each value as a
     * FieldStyle.
     */
    private val projectColorCollection: Collection<ProjectColor>
        get() = parent.xdEntity.projectColors.map { (key, value) ->
            ProjectColor(XodusDatabase.wrap(Project::class.java, (key as XdEntity).entity), FieldStyle(value))
        }
}
