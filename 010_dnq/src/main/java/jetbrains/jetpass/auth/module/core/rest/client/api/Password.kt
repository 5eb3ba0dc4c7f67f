package jetbrains.jetpass.auth.module.core.rest.client.api

/**
 * A new password; a user who changes their own password also gives the old one.
 */
interface Password {
    /**
     * Null unless users change their own password. In that case it carries their current one.
     */
    val oldValue: String?
}

/** The password as typed. */
interface PlainPassword : Password {
    val value: String
}

/** A password already hashed with SHA-256 (Base64), as another system kept it. */
interface SHAPassword : Password {
    val hashedValue: String
}

/** A password already hashed with MD5 (hex) over the salt and the password. */
interface MD5Password : Password {
    val hashedValue: String
    val salt: String?
}
