/*
 * Exposes Agile's colorCoding as a readable and writable property reference, carrying its name,
 * JVM getter signature and owner class.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.agile.settings.ColorCoding
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

/**
 * Both get and set cast the receiver to Agile, so any other receiver throws; set also accepts a
 * null coding because it casts to ColorCoding?.
 */
object AgileColorCodingProperty: MutablePropertyReference1() { override val name: String get() = "colorCoding"; override fun getSignature(): String = "getColorCoding()Ljetbrains/youtrack/agile/settings/ColorCoding;"; override fun getOwner(): KDeclarationContainer = Agile::class; override fun get(receiver: Any?): Any? = (receiver as Agile).colorCoding; override fun set(receiver: Any?, value: Any?) { (receiver as Agile).colorCoding = value as ColorCoding? } }
