/*
 * Describes the board's current sprint as a read-only property: a getter that delegates to Agile,
 * plus the name, JVM getter signature and owner class.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.agile.sprint.Sprint

object CurrentSprintProperty {
  /**
   * There is no set counterpart, so this property can only be read through the descriptor.
   */
  fun get(receiver: Agile): Sprint? = receiver.currentSprint
  val name: String
    get() = "currentSprint"
  val signature: String
    get() = "getCurrentSprint()Ljetbrains/youtrack/agile/sprint/Sprint;"
  val owner get() = Agile::class
}
