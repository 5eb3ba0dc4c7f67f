/*
 * Unchecked exception naming a field and optional class; the message defaults from both.
 */
package jetbrains.gap.resource.pojo

open class FieldException(
    val field: String,
    val clazz: Class<*>? = null,
    val error: String = "",
    val description: String = "Error in field $field${if (clazz == null) "" else " of class " + clazz.name}"
) : RuntimeException(description)
