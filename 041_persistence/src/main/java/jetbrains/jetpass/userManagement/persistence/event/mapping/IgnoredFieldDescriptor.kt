package jetbrains.jetpass.userManagement.persistence.event.mapping

/**
 * Persisted field that has no public counterpart and is ignored.
 */
internal class IgnoredFieldDescriptor(persistentField: String) : FieldDescriptor(persistentField) {
    /**
     * Renders as "login [ignored]" for a field named login.
     */
    override fun toString(): String {
        return "$persistentField [ignored]"
    }
}
