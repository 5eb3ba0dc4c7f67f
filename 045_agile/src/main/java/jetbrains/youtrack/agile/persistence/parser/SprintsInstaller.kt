/*
 * Keeps the SPRINT keyword tree in step with stored sprints, keyed by sprint name, and turns each
 * sprint into a SprintFieldValue. Once listen() registers it with the events multiplexer, entity
 * events reach the base-class callbacks. Sprints of boards with sprints disabled are never added
 * on create and never flagged for update.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.charisma.parser.XdOptionKeyInstaller
import jetbrains.charisma.parser.filter.BaseFieldValue
import jetbrains.exodus.database.IEventsMultiplexer
import jetbrains.youtrack.agile.persistence.XdSprint

import kotlinx.dnq.listener.addListener

class SprintsInstaller(private val eventsMultiplexer: IEventsMultiplexer) : XdOptionKeyInstaller<XdSprint>(SprintPrefixTreeCreator.SPRINT) {

    override fun getOption(entity: XdSprint) = entity.name

    internal fun addSprint(entity: XdSprint) {
        add(entity)
    }

    internal fun removeSprint(entity: XdSprint) {
        remove(entity)
    }

    override fun createFieldValue(entity: XdSprint, matchingStart: Int): BaseFieldValue<XdSprint> {
        return SprintFieldValue(entity, matchingStart)
    }

    override fun requiresUpdate(old: XdSprint, current: XdSprint): Boolean {
        if (current.agile.disableSprints) {
            return false
        }
        // The archived flag is compared here because SprintFieldValue caches it at construction.
        // Without this check, archiving a sprint would leave it suggestible.
        return super.requiresUpdate(old, current) || old.archived != current.archived
    }

    fun listen() {
        eventsMultiplexer.addListener(XdSprint, this)
    }

    override fun addedAsync(added: XdSprint) {
        if (added.agile.disableSprints) {
            return
        }
        super.addedAsync(added)
    }
}
