package jetbrains.jetpass.userManagement.persistence.dnq

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.simple.PropertyConstraintBuilder
import kotlinx.dnq.simple.url
import kotlin.properties.ReadOnlyProperty

/** The one entity of the type, made with [init] in the current session when there is none yet. */
fun <T : XdEntity> xdSingleton(entityType: XdEntityType<T>, init: T.() -> Unit = {}): ReadOnlyProperty<Any?, T> =
    ReadOnlyProperty { _, _ -> entityType.all().firstOrNull() ?: entityType.new(init) }

/** The value, when set, must be an absolute URL; a URL pattern is one too, the base that a picture's id resolves against. */
fun PropertyConstraintBuilder<*, String>.urlext(message: String? = null) = url(message)
