/*
 * Exposes Agile's owner, a User, as a writable property reference with its name, JVM getter
 * signature and owner class.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.charisma.persistence.user.User
import jetbrains.youtrack.agile.settings.Agile
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

/**
 * Here getOwner returns the declaring class Agile, not the board's owner; the board's owner is
 * read through get and written through set.
 */
object AgileOwnerProperty: MutablePropertyReference1() { override val name: String get() = "owner"; override fun getSignature(): String = "getOwner()Ljetbrains/charisma/persistence/user/User;"; override fun getOwner(): KDeclarationContainer = Agile::class; override fun get(receiver: Any?): Any? = (receiver as Agile).owner; override fun set(receiver: Any?, value: Any?) { (receiver as Agile).owner = value as User? } }
