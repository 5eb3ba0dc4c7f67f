package jetbrains.charisma.rest

import jetbrains.youtrack.core.security.Permission

object RestUtil {
    /**
     * Permissions are read from the store on each check, so there is no cache to wait for; kept for
     * the callers that change roles or groups.
     */
    @JvmStatic
    fun waitForPermissionCacheRecalculation() {
    }

    /**
     * The text is "You have no permission to " followed by the permission's lowercased humanized
     * name.
     */
    @JvmStatic
    fun createSecurityErrorMessage(permission: Permission): String =
            "You have no permission to ${permission.lowercasedHumanizedName}"

    /** The text without the characters that XML 1.0 cannot hold; empty for null. */
    @JvmStatic
    fun removeInvalidXmlChars(text: String?): String = (text ?: "").filter {
        // These are the XML 1.0 Char ranges, so U+FFFE, U+FFFF and control characters other than
        // tab, newline and return are dropped. Surrogates are kept so that characters above U+FFFF
        // survive as pairs.
        it == '\t' || it == '\n' || it == '\r' || it in '\u0020'..'\uD7FF' || it in '\uE000'..'\uFFFD' || Character.isSurrogate(it)
    }
}
