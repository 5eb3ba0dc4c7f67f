/*
 * Registers one listener per entity type, which rejects a new or changed entity when another
 * entity of that type has the same key. Keys are compared in lower case. The check is skipped
 * entirely while the hub environment is taking import writes. Outside import writes, every add or
 * update scans all entities of the type.
 */
package jetbrains.jetpass.hub2hub.dnq

import jetbrains.exodus.env.HubEnvironment
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.userManagement.persistence.BaseConstraints
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdVCSUserName
import jetbrains.jetpass.userManagement.persistence.throwUserConstraintValidationException
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.query.asSequence
import javax.inject.Inject
import javax.inject.Named
import org.springframework.context.annotation.Lazy

/**
 * Keeps unique the keys that a hub-to-hub merge repairs afterwards (DatabaseConstraints): a holder's
 * role in a project and a user's VCS name, compared ignoring case. The merge's own writes may break them on
 * the way, until it repairs them.
 */
@Named
@Lazy
class Hub2HubConstraints @Inject constructor(eventsMultiplexerProxy: EventsMultiplexerProxy) : BaseConstraints(eventsMultiplexerProxy) {
    init {
        // For example, holder "h", role "r" and project "p" give the key "h.r.p". A second grant
        // with the same three uuids, in any case, is refused.
        XdProjectRole.unique({ "${it.holder.uuid}.${it.role.uuid}.${it.project.uuid}" }) { "The role is already given in this project" }
        // The name part is compared in lower case, so "Dev" and "dev" for the same user clash.
        XdVCSUserName.unique({ "${it.user.uuid}.${it.name}" }) { "The user already has the VCS name ${it.name}" }
    }

    private fun <T : XdEntity> XdEntityType<T>.unique(key: (T) -> String, message: (T) -> String) {
        subscribe(object : XdEntityListener<T> {
            // Both hooks run before the store's own constraints, so the error comes from here
            // first.
            override fun addedSyncBeforeConstraints(added: T) = check(added)
            // Only the new state is checked; the old state is not needed to find a clash.
            override fun updatedSyncBeforeConstraints(old: T, current: T) = check(current)

            private fun check(entity: T) {
                // When the environment is not a HubEnvironment, the check always runs.
                if ((SpringStoreContainer.store.persistentStore.environment as? HubEnvironment)?.isImportWrites == true) return
                val value = key(entity).lowercase()
                // The entity itself is left out of the scan, so updating an entity without
                // changing its key passes.
                if (all().asSequence().any { it != entity && key(it).lowercase() == value }) {
                    throwUserConstraintValidationException(entity, message(entity))
                }
            }
        })
    }
}
