package jetbrains.jetpass.dao.api

/**
 * A field of an item holds a value that cannot be accepted; reason says why, e.g. "is unknown".
 */
open class FieldException protected constructor(
    code: String,
    val reason: String,
    val entityType: String?,
    val field: String?
) : DataAccessException(code, "Field [$field] of [$entityType] $reason") {

    /**
     * Uses the generic field code; subclasses pass their own code through the protected
     * constructor.
     */
    constructor(reason: String, entityType: String?, field: String?) : this(CODE, reason, entityType, field)

    companion object {
        const val CODE = "field-error"
    }
}
