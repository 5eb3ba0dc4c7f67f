package jetbrains.jetpass.dao.api

/**
 * A change the licence does not allow, such as more users than it covers.
 */
open class LicenseViolationException(message: String?) : DataAccessException(CODE, message) {
    /**
     * A code of its own, so clients can tell licence limits from other failures.
     */
    companion object {
        const val CODE = "license-violation"
    }
}
