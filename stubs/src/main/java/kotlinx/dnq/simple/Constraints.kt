// Stand-in for the entity store library's property constraints: url() and regex() checks of string values.
@file:JvmName("Constraints")
package kotlinx.dnq.simple

import java.net.URI

/** The value, when set, must be an absolute URL. */
fun PropertyConstraintBuilder<*, String>.url(message: String? = null) = addConstraint { value ->
    val text = value as String? ?: return@addConstraint null
    val valid = try {
        URI(text).let { it.isAbsolute && !it.host.isNullOrEmpty() }
    } catch (e: Exception) {
        false
    }
    if (valid) null else message ?: "'$text' is not a valid URL"
}

/** The value, when set, must match [pattern] as a whole. */
fun PropertyConstraintBuilder<*, String>.regex(pattern: Regex, message: String? = null) = addConstraint { value ->
    val text = value as String? ?: return@addConstraint null
    if (pattern.matches(text)) null else message ?: "'$text' does not match $pattern"
}
