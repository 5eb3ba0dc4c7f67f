/*
 * Describes the hide-orphans-swimlane flag as a read-write boolean property. Get and set forward
 * directly to Agile.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.settings.Agile

object HideOrphansSwimlaneProperty {
  fun get(receiver: Agile): Boolean = receiver.hideOrphansSwimlane
  fun set(receiver: Agile, value: Boolean) {
    receiver.hideOrphansSwimlane = value
  }
  val name: String
    get() = "hideOrphansSwimlane"
  /**
   * In the JVM descriptor, the trailing Z is the boolean return type.
   */
  val signature: String
    get() = "getHideOrphansSwimlane()Z"
  val owner get() = Agile::class
}
