/*
 * Describes the board's projects as a read-write collection property. The getter returns an
 * untyped collection, and the setter narrows it back before assigning it to Agile.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.charisma.persistent.Project
import jetbrains.youtrack.agile.settings.Agile

object ProjectsProperty {
  fun get(receiver: Agile): Collection<*>? = receiver.projects
  /**
   * The elements are not inspected; the cast only satisfies the typed projects setter.
   */
  fun set(receiver: Agile, value: Collection<*>?) {
    @Suppress("UNCHECKED_CAST")
    receiver.projects = value as Collection<Project>
  }
  val name: String
    get() = "projects"
  /**
   * The descriptor names the erased java.util.Collection, so the element type does not appear in
   * it.
   */
  val signature: String
    get() = "getProjects()Ljava/util/Collection;"
  val owner get() = Agile::class
}
