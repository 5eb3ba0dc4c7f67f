/*
 * Describes the board's estimation field as a read-write property. Get and set forward straight to
 * Agile, and the name, JVM getter signature and owner class identify it.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.charisma.customfields.rest.CustomField
import jetbrains.youtrack.agile.settings.Agile

object EstimationFieldProperty {
  fun get(receiver: Agile): CustomField? = receiver.estimationField
  /**
   * Null is forwarded as is, and the value is not checked here.
   */
  fun set(receiver: Agile, value: CustomField?) {
    receiver.estimationField = value
  }
  val name: String
    get() = "estimationField"
  val signature: String
    get() = "getEstimationField()Ljetbrains/charisma/customfields/rest/CustomField;"
  val owner get() = Agile::class
}
