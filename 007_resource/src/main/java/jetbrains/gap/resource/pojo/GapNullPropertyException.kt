/*
 * An exception whose description reports the given field as null.
 */
package jetbrains.gap.resource.pojo

open class GapNullPropertyException(field: String, clazz: Class<*>) : FieldException(field, clazz, description = "Field $field is null")
