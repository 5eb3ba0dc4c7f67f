/*
 * Presents a changed primitive property as an API PrimitiveChange with string old and new values.
 */
package jetbrains.jetpass.dao.dnq.api.event

import jetbrains.jetpass.api.event.PrimitiveChange
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.event.change.PropertyChangeData

class JetPassPrimitiveChange(
  fieldName: String,
  private val change: PropertyChangeData
) : JetPassChange(fieldName, change.fieldType), PrimitiveChange {
  /**
   * A null value stays null rather than becoming text.
   */
  override fun getOldValue(): String? = legacyTransactional {
    change.oldValue?.toString()
  }

  override fun getNewValue(): String? = legacyTransactional {
    change.newValue?.toString()
  }
}
