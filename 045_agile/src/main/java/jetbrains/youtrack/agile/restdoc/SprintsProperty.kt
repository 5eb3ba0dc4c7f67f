/*
 * Describes the board's sprints as a read-write collection property. The getter returns an untyped
 * collection, and the setter narrows it back before handing it to Agile.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.agile.sprint.Sprint

object SprintsProperty {
  fun get(receiver: Agile): Collection<*>? = receiver.sprints
  /**
   * The elements are not inspected; the cast only matches the typed sprints setter.
   */
  fun set(receiver: Agile, value: Collection<*>?) {
    @Suppress("UNCHECKED_CAST")
    receiver.sprints = value as Collection<Sprint>
  }
  val name: String
    get() = "sprints"
  val signature: String
    get() = "getSprints()Ljava/util/Collection;"
  val owner get() = Agile::class
}
