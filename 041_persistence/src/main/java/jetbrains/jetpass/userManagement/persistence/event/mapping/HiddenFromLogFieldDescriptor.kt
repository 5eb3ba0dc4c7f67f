package jetbrains.jetpass.userManagement.persistence.event.mapping

/**
 * Field is mapped between persisted and public, but its value is hidden from the log.
 */
internal class HiddenFromLogFieldDescriptor(persistentField: String, apiField: String) : MappedFieldDescriptor(persistentField, apiField)
