/*
 * A DataAccessException whose code is data-write-error unless a subclass or caller passes its own.
 */
package jetbrains.jetpass.dao.api

/**
 * Data that could not be stored.
 */
open class DataWriteException(code: String, message: String?, cause: Throwable? = null) : DataAccessException(code, message, cause) {

    constructor(message: String?) : this(CODE, message)

    companion object {
        const val CODE = "data-write-error"
    }
}
