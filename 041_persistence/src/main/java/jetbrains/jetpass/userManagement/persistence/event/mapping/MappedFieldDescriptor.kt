package jetbrains.jetpass.userManagement.persistence.event.mapping

/**
 * Field is mapped between persisted and public.
 */
open class MappedFieldDescriptor(persistentField: String, val apiField: String) : FieldDescriptor(persistentField) {
    /**
     * Renders as "serverUrl <-> baseUrl" for a field whose two names differ.
     */
    override fun toString(): String {
        return "$persistentField <-> $apiField"
    }
}
