package jetbrains.jetpass.api.ssl

/**
 * Something that signs or encrypts with a stored key.
 */
interface SecuredProvider {
    /**
     * Null when no key is set; callers must handle that case.
     */
    val keyStore: KeyStore?
}
