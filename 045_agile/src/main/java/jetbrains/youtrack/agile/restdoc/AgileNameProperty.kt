/*
 * Exposes Agile's name as a writable property reference, pairing its name and JVM getter signature
 * with get and set.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.settings.Agile
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

/**
 * set casts the value to String?, so null reaches Agile.name, while a non-String value throws.
 */
object AgileNameProperty: MutablePropertyReference1() { override val name: String get() = "name"; override fun getSignature(): String = "getName()Ljava/lang/String;"; override fun getOwner(): KDeclarationContainer = Agile::class; override fun get(receiver: Any?): Any? = (receiver as Agile).name; override fun set(receiver: Any?, value: Any?) { (receiver as Agile).name = value as String? } }
