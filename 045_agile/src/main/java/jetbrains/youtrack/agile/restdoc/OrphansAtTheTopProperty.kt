/*
 * Describes the orphans-at-the-top flag as a read-write boolean property that forwards get and set
 * to Agile.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.settings.Agile

object OrphansAtTheTopProperty {
  fun get(receiver: Agile): Boolean = receiver.orphansAtTheTop
  fun set(receiver: Agile, value: Boolean) {
    receiver.orphansAtTheTop = value
  }
  val name: String
    get() = "orphansAtTheTop"
  /**
   * Z in the descriptor marks a primitive boolean return.
   */
  val signature: String
    get() = "getOrphansAtTheTop()Z"
  val owner get() = Agile::class
}
