/*
 * Describes the project-based update permission flag as a read-write boolean property that
 * forwards to Agile.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.settings.Agile

object UpdateableByProjectBasedProperty {
  fun get(receiver: Agile): Boolean = receiver.updateableByProjectBased
  fun set(receiver: Agile, value: Boolean) {
    receiver.updateableByProjectBased = value
  }
  val name: String
    get() = "updateableByProjectBased"
  /**
   * The trailing Z in this JVM descriptor stands for a boolean return.
   */
  val signature: String
    get() = "getUpdateableByProjectBased()Z"
  val owner get() = Agile::class
}
