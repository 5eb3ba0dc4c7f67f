/*
 * Exposes AgileStatus.errors as a read-only property reference, with owner AgileStatus rather than
 * Agile.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.settings.AgileStatus
import kotlin.jvm.internal.PropertyReference1
import kotlin.reflect.KDeclarationContainer

/**
 * The signature declares a raw java.util.List return, so element types are not recorded.
 */
object AgileStatusErrorsProperty: PropertyReference1() { override val name: String get() = "errors"; override fun getSignature(): String = "getErrors()Ljava/util/List;"; override fun getOwner(): KDeclarationContainer = AgileStatus::class; override fun get(receiver: Any?): Any? = (receiver as AgileStatus).errors }
