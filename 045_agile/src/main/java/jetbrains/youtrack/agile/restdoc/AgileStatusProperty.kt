/*
 * Exposes Agile's status, an AgileStatus, as a read-only property reference with name, signature
 * and owner class.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.settings.Agile
import kotlin.jvm.internal.PropertyReference1
import kotlin.reflect.KDeclarationContainer

/**
 * get returns the AgileStatus object whose errors, hasJobs and valid fields have their own
 * references in this package.
 */
object AgileStatusProperty: PropertyReference1() { override val name: String get() = "status"; override fun getSignature(): String = "getStatus()Ljetbrains/youtrack/agile/settings/AgileStatus;"; override fun getOwner(): KDeclarationContainer = Agile::class; override fun get(receiver: Any?): Any? = (receiver as Agile).status }
