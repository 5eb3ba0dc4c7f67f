package jetbrains.jetpass.dao.api

/**
 * A failed read or write of hub data. The code is stable, so clients can match on it; the message
 * is for people.
 */
open class DataAccessException(val code: String, message: String?, cause: Throwable? = null) : RuntimeException(message, cause) {

    /**
     * Constructors without a code fall back to DEFAULT_CODE, so clients always get a code to match
     * on.
     */
    constructor(message: String?) : this(DEFAULT_CODE, message)

    constructor(message: String?, cause: Throwable?) : this(DEFAULT_CODE, message, cause)

    /**
     * Values a client may put into a localized message; none by default.
     */
    open val parameters: Map<String, String>?
        get() = null

    companion object {
        const val DEFAULT_CODE = "data-access-error"
    }
}
