package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.asSequence

/** Deletes the stored events about entities of a type the model no longer has. */
class RemoveEventsAboutDeletedEntityTypes : MigrationImpl() {
    override fun apply() {
        // Events without a target type are kept. The list is built before any deletion.
        XdEvent.all().asSequence().filter { event -> event.targetType?.let { XdModel[it] == null } ?: false }.toList().forEach { it.delete() }
    }
}
