package jetbrains.jetpass.dao.api

/**
 * A required field of an item was not given.
 */
open class EmptyFieldException(entityType: String?, field: String?) : FieldException(CODE, "is empty", entityType, field) {
    /**
     * For example, field login of User gives "Field [login] of [User] is empty".
     */
    companion object {
        const val CODE = "empty-field"
    }
}
