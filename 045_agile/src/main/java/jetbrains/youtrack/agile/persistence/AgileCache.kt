/*
 * Caches per-project board data (default sprints, time and sync field prototypes, implicit boards
 * and boards hiding card subtasks), built in one pass over all boards. init must run before any
 * getter, otherwise getProjectData throws IllegalStateException; calling it again builds a fresh
 * AgileCacheData and swaps it in whole. Getters return empty collections for a project that no
 * board touches. Lookups go by project into a ProjectCacheItem, whose prototype maps group boards
 * by custom field prototype id.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.main.LocalScoped
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Component

@Component("agileCache")
@LocalScoped
class AgileCache {
    /**
     * Volatile so other threads see the new snapshot once init assigns it, after its constructor
     * has filled it; null until the first init.
     */
    @Volatile
    private var data: AgileCacheData? = null

    fun init() {
        data = AgileCacheData()
    }

    fun getDefaultSprints(project: XdProject): List<XdSprint> {
        return getProjectData(project)?.defaultSprints ?: emptyList()
    }

    fun getTimePrototypes(project: XdProject): Map<String, AgileCacheItem> {
        return getProjectData(project)?.timePrototypes ?: emptyMap()
    }

    fun getSyncPrototypes(project: XdProject): Map<String, AgileCacheItem> {
        return getProjectData(project)?.syncPrototypes ?: emptyMap()
    }

    @Throws(IllegalStateException::class)
    private fun getProjectData(project: XdProject): ProjectCacheItem? {
        val d = data ?: throw IllegalStateException("Cache not initialized")
        return d.projectItems[project]
    }

    fun getImplicitAgiles(project: XdProject): Set<XdAgile> {
        return getProjectData(project)?.implicitAgiles ?: emptySet()
    }

    fun getAgilesWithoutCardSubtasks(project: XdProject): Set<XdAgile> {
        return getProjectData(project)?.noCardSubtasksAgiles ?: emptySet()
    }

    inner class AgileCacheData {
        val projectItems = hashMapOf<XdProject, ProjectCacheItem>()

        init {
            for (agile in XdAgile.all().asSequence()) {
                val timePrototype = agile.timePrototype
                val syncPrototype = agile.sprintSyncField
                val defaultSprint = agile.defaultSprint
                val isExplicit = agile.isExplicit
                val noCardSubtasks = agile.hideSubtasksOfCards
                // A board that is explicit, shows card subtasks and has no default sprint, time
                // field or sync field would add nothing, so it is skipped and its projects may get
                // no entry at all.
                if (defaultSprint == null && timePrototype == null && syncPrototype == null && isExplicit && !noCardSubtasks) {
                    // Agile has nothing to cache, skip it.
                    continue
                }
                val projects = agile.projects
                for (project in projects.asSequence()) {
                    // A board listing three projects adds itself to each of the three project
                    // items.
                    val item = projectItems.getOrPut(project) { ProjectCacheItem() }
                    if (!isExplicit) {
                        item.implicitAgiles.add(agile)
                    }
                    if (noCardSubtasks) {
                        item.noCardSubtasksAgiles.add(agile)
                    }
                    // Archived default sprints are left out, so getDefaultSprints never returns
                    // them.
                    if (defaultSprint != null && !defaultSprint.archived) {
                        item.defaultSprints.add(defaultSprint)
                    }
                    if (timePrototype != null) {
                        item.putTimePrototype(timePrototype.id, timePrototype, agile)
                    }
                    if (syncPrototype != null) {
                        item.putSyncPrototype(syncPrototype.id, syncPrototype, agile)
                    }
                }
            }
        }
    }

    inner class ProjectCacheItem {
        val defaultSprints = ArrayList<XdSprint>(10)
        val timePrototypes = hashMapOf<String, AgileCacheItem>()
        val syncPrototypes = hashMapOf<String, AgileCacheItem>()
        val implicitAgiles = hashSetOf<XdAgile>()
        val noCardSubtasksAgiles = hashSetOf<XdAgile>()

        fun putTimePrototype(id: String, prototype: XdCustomFieldPrototype, agile: XdAgile) {
            // Boards that use the same prototype id share one AgileCacheItem, which keeps the
            // first prototype seen and collects every such board in its set.
            timePrototypes.getOrPut(id) { AgileCacheItem(prototype) }.agiles.add(agile)
        }

        fun putSyncPrototype(id: String, prototype: XdCustomFieldPrototype, agile: XdAgile) {
            syncPrototypes.getOrPut(id) { AgileCacheItem(prototype) }.agiles.add(agile)
        }
    }

    inner class AgileCacheItem(prototype: XdCustomFieldPrototype) {
        val prototype = prototype
        val agiles = hashSetOf<XdAgile>()
    }
}
