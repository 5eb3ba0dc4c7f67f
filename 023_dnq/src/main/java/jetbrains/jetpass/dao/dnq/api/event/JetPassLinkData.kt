/*
 * Exposes one link entry of a change as API LinkData.
 */
package jetbrains.jetpass.dao.dnq.api.event

import jetbrains.jetpass.api.event.LinkData
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.event.change.EntityData
import jetbrains.jetpass.userManagement.persistence.event.change.IdEntityData

class JetPassLinkData(
  private val data: EntityData,
  private val container: JetPassDAOContainer
) : LinkData {
  /**
   * An IdEntityData already carries its id; otherwise the target entity is converted inside a
   * transaction, and a missing target yields null.
   */
  override fun getId(): String? = when (data) {
    is IdEntityData -> data.id
    else -> legacyTransactional { data.target?.let { container.convert(it) } }
  }

  override fun getPresentation(): String? = data.presentation
}
