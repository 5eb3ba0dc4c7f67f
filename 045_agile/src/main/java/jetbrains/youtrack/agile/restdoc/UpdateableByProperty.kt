/*
 * Describes the board's updating user group as a read-write property. It forwards to Agile and
 * gives the name, JVM signature and owner class.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.youtrack.agile.settings.Agile

object UpdateableByProperty {
  fun get(receiver: Agile): UserGroup? = receiver.updateableBy
  /**
   * A null group is forwarded as is, and no check happens here.
   */
  fun set(receiver: Agile, value: UserGroup?) {
    receiver.updateableBy = value
  }
  val name: String
    get() = "updateableBy"
  val signature: String
    get() = "getUpdateableBy()Ljetbrains/charisma/persistent/security/UserGroup;"
  val owner get() = Agile::class
}
