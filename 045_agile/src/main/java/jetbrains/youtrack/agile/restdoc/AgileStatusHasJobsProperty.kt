/*
 * Exposes AgileStatus.hasJobs as a read-only property reference whose get casts the receiver to
 * AgileStatus.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.settings.AgileStatus
import kotlin.jvm.internal.PropertyReference1
import kotlin.reflect.KDeclarationContainer

/**
 * The trailing Z in the signature is the JVM descriptor for a boolean return.
 */
object AgileStatusHasJobsProperty: PropertyReference1() { override val name: String get() = "hasJobs"; override fun getSignature(): String = "getHasJobs()Z"; override fun getOwner(): KDeclarationContainer = AgileStatus::class; override fun get(receiver: Any?): Any? = (receiver as AgileStatus).hasJobs }
