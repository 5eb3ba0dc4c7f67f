package jetbrains.jetpass.pojo.api.authority.profile

/** Making logins from names: allowed characters only, and numbered variants of a taken login. */
object LoginUtils {
    /**
     * Letters and digits of any script, dot, underscore, hyphen and "@" are kept; any run of other
     * characters is dropped.
     */
    private val NOT_ALLOWED = Regex("[^\\p{L}\\p{N}._\\-@]+")

    /** The name with spaces turned into underscores and other characters not allowed in a login dropped; null stays null. */
    @JvmStatic
    fun fix(name: String?): String? = name?.trim()?.replace(Regex("\\s+"), "_")?.replace(NOT_ALLOWED, "")

    /** The login with the counter appended: "john" and 1 give "john1". */
    @JvmStatic
    fun increment(login: String, counter: Int): String = login.replace(Regex("\\d+$"), "") + counter
}
