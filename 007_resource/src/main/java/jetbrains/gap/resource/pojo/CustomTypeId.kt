package jetbrains.gap.resource.pojo

/**
 * The short type id an entity class is known by in `$type`, instead of its simple name.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class CustomTypeId(val id: String)

/**
 * Request headers that switch short and custom type names on ("true") or off ("false") for one
 * request; the first one sent wins.
 */
val CUSTOM_TYPES_HEADER_NAMES = listOf("Gap-Custom-Type-Names", "X-Gap-Custom-Type-Names")

/**
 * Unset means on. Any value other than "true", in any case, means off, because toBoolean compares
 * ignoring case.
 */
const val SHORT_AND_CUSTOM_NAMES_PROPERTY = "jetbrains.gap.shortAndCustomNames"

/**
 * Short and custom type names are on unless the system property says "false".
 */
fun computeShortAndCustomNamesSystemProperty(): Boolean = System.getProperty(SHORT_AND_CUSTOM_NAMES_PROPERTY)?.toBoolean() ?: true
