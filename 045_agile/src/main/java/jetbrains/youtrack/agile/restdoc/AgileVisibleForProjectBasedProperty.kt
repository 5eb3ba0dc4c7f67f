/*
 * Exposes Agile's visibleForProjectBased flag as a writable boolean property reference, read and
 * written through casts to Agile.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.settings.Agile
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

/**
 * Unlike the other setters in this package, set casts to non-null Boolean, so a null value makes
 * the cast throw.
 */
object AgileVisibleForProjectBasedProperty: MutablePropertyReference1() { override val name: String get() = "visibleForProjectBased"; override fun getSignature(): String = "getVisibleForProjectBased()Z"; override fun getOwner(): KDeclarationContainer = Agile::class; override fun get(receiver: Any?): Any? = (receiver as Agile).visibleForProjectBased; override fun set(receiver: Any?, value: Any?) { (receiver as Agile).visibleForProjectBased = value as Boolean } }
