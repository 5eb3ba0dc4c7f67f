/*
 * Exposes AgileStatus.valid as a read-only property reference; get casts the receiver to
 * AgileStatus.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.settings.AgileStatus
import kotlin.jvm.internal.PropertyReference1
import kotlin.reflect.KDeclarationContainer

/**
 * The signature ends in Z, the JVM descriptor for boolean, so get yields a boxed Boolean as Any?.
 */
object AgileStatusValidProperty: PropertyReference1() { override val name: String get() = "valid"; override fun getSignature(): String = "getValid()Z"; override fun getOwner(): KDeclarationContainer = AgileStatus::class; override fun get(receiver: Any?): Any? = (receiver as AgileStatus).valid }
