/*
 * Exposes Agile's sprintsSettings as a read-only property reference; get casts its receiver to
 * Agile and reads the field.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.settings.Agile
import kotlin.jvm.internal.PropertyReference1
import kotlin.reflect.KDeclarationContainer

/**
 * Lacking a setter, this reference supports reading only; a non-Agile receiver makes get throw.
 */
object AgileSprintsSettingsProperty: PropertyReference1() { override val name: String get() = "sprintsSettings"; override fun getSignature(): String = "getSprintsSettings()Ljetbrains/youtrack/agile/settings/SprintsSettings;"; override fun getOwner(): KDeclarationContainer = Agile::class; override fun get(receiver: Any?): Any? = (receiver as Agile).sprintsSettings }
