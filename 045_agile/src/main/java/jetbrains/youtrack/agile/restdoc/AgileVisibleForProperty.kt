/*
 * Exposes Agile's visibleFor, a UserGroup, as a writable property reference with name, JVM getter
 * signature and owner class.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.youtrack.agile.settings.Agile
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

/**
 * set casts the value to UserGroup?, so null may be stored; get returns the current group as Any?.
 */
object AgileVisibleForProperty: MutablePropertyReference1() { override val name: String get() = "visibleFor"; override fun getSignature(): String = "getVisibleFor()Ljetbrains/charisma/persistent/security/UserGroup;"; override fun getOwner(): KDeclarationContainer = Agile::class; override fun get(receiver: Any?): Any? = (receiver as Agile).visibleFor; override fun set(receiver: Any?, value: Any?) { (receiver as Agile).visibleFor = value as UserGroup? } }
