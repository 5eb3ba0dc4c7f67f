package jetbrains.jetpass.api.authority

/**
 * An SSH public key of a user.
 */
interface SshPublicKey {
    val fingerPrint: String
    /**
     * data may be null, while fingerPrint and openSshKey always have a value.
     */
    val data: String?
    val openSshKey: String
}
