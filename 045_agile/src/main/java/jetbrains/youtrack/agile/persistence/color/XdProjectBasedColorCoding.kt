/*
 * Keeps per-project card colors inside the board's projectsColorCofing string. projectColors
 * parses that string into a map over the board's projects, and setProjectColor rewrites the whole
 * string from that map.
 */
package jetbrains.youtrack.agile.persistence.color

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.contains

open class XdProjectBasedColorCoding(entity: Entity) : XdCardColorCoding(entity) {
    companion object : XdNaturalEntityType<XdProjectBasedColorCoding>("ProjectBasedColorCoding", LegacyStoreContainer)

    // Colors are stored in the agile as "shortName:color" pairs separated by commas
    val projectColors: Map<XdProject, Int>
        get() {
            val result = HashMap<XdProject, Int>()
            /**
             * Every project on the board starts at color 0, so projects missing from the string
             * read as 0.
             */
            agile.projects.asIterable().forEach { result[it] = 0 }
            val colorConfig = agile.projectsColorCofing
            if (colorConfig != null && colorConfig.isNotEmpty()) {
                for (projectAndColor in colorConfig.split(",")) {
                    val projectShortName = projectAndColor.split(":")[0]
                    val p = XdProject.findByKey(projectShortName)
                    // Entries naming unknown projects or projects no longer on the board are
                    // dropped, and a later duplicate entry overwrites an earlier one. For example,
                    // "ABC:3,XYZ:5" with board projects ABC and DEF gives {ABC=3, DEF=0}.
                    if (p != null && p in agile.projects) {
                        result[p] = projectAndColor.split(":")[1].toInt()
                    }
                }
            }
            return result
        }

    fun setProjectColor(project: XdProject, color: Int) {
        // Projects that are not on the board are ignored without error.
        if (project !in agile.projects) return
        val newValue = projectColors + Pair(project, color)
        // Writes every entry, including default zeros, in HashMap order. For example, {ABC=3,
        // DEF=7} becomes "ABC:3,DEF:7" or "DEF:7,ABC:3", and dropped entries vanish from the
        // stored string.
        agile.projectsColorCofing = newValue.map { "${it.key.shortName}:${it.value}" }.joinToString(",")
    }
}
