/*
 * Exposes Agile's columnSettings as a read-only property reference with its name, JVM getter
 * signature and owner class.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.settings.Agile
import kotlin.jvm.internal.PropertyReference1
import kotlin.reflect.KDeclarationContainer

/**
 * No setter is given, so only get works; it casts the receiver to Agile.
 */
object AgileColumnSettingsProperty: PropertyReference1() { override val name: String get() = "columnSettings"; override fun getSignature(): String = "getColumnSettings()Ljetbrains/youtrack/agile/settings/ColumnSettings;"; override fun getOwner(): KDeclarationContainer = Agile::class; override fun get(receiver: Any?): Any? = (receiver as Agile).columnSettings }
