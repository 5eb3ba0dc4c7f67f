package jetbrains.jetpass.pojo.api.authority.profile

/** Names made from email addresses. */
object EmailUtils {
    /** The part of an email address before the "@"; a name without one stays as it is. */
    @JvmStatic
    fun trimDomain(name: String): String = name.substringBefore('@')
}
