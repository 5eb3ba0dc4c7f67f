/*
 * Adapts a recorded link-field change into the API LinkChange, turning persisted added and removed
 * entries into JetPassLinkData and entity links into strings through the shared container. The
 * type name passed up is the simple name of the API type mapped from the field type, or null if
 * either is missing.
 */
package jetbrains.jetpass.dao.dnq.api.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.event.LinkChange
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.event.change.LinkChangeData
import jetbrains.jetpass.userManagement.persistence.event.mapping.MappedFieldDescriptor

class JetPassLinkChange(
  descriptor: MappedFieldDescriptor,
  private val change: LinkChangeData,
  private val container: JetPassDAOContainer
) : JetPassChange(descriptor.apiField, change.fieldType?.let { container.getAPIType(it)?.simpleName }), LinkChange {
  // Lazy: each entry is wrapped only when iterated, and again on every new iteration.
  override fun getAdded(): Iterable<JetPassLinkData> = change.added.asSequence().map { JetPassLinkData(it, container) }.asIterable()

  override fun getRemoved(): Iterable<JetPassLinkData> = change.removed.asSequence().map { JetPassLinkData(it, container) }.asIterable()

  override fun getRemovedItems(): List<String> = legacyTransactional {
    change.removedLinks.toSequence()
  }

  override fun getAddedItems(): List<String> = legacyTransactional {
    change.addedLinks.toSequence()
  }

  // Converts every entity into a list at once, so the callers above finish all conversion inside
  // their transaction.
  private fun Iterable<Entity>.toSequence(): List<String> = asSequence().map { container.convert(it) }.toList()
}
