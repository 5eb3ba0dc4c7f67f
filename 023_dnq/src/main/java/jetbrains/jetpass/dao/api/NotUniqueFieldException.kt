package jetbrains.jetpass.dao.api

/**
 * Another item already has the value given for a field that must be unique.
 */
open class NotUniqueFieldException(entityType: String?, field: String?) : FieldException(CODE, "is not unique", entityType, field) {
    /**
     * For example, field email of User gives "Field [email] of [User] is not unique".
     */
    companion object {
        const val CODE = "not-unique-field"
    }
}
