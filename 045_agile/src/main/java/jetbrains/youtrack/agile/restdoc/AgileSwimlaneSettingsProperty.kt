/*
 * Exposes Agile's swimlaneSettings as a writable property reference with name, JVM getter
 * signature and owner class.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.agile.settings.SwimlaneSettings
import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.reflect.KDeclarationContainer

/**
 * set casts the value to SwimlaneSettings?, so null is accepted but a value of another type throws
 * ClassCastException.
 */
object AgileSwimlaneSettingsProperty: MutablePropertyReference1() { override val name: String get() = "swimlaneSettings"; override fun getSignature(): String = "getSwimlaneSettings()Ljetbrains/youtrack/agile/settings/SwimlaneSettings;"; override fun getOwner(): KDeclarationContainer = Agile::class; override fun get(receiver: Any?): Any? = (receiver as Agile).swimlaneSettings; override fun set(receiver: Any?, value: Any?) { (receiver as Agile).swimlaneSettings = value as SwimlaneSettings? } }
