package jetbrains.jetpass.api.ssl

/**
 * A fingerprint of a key or certificate; type names the hash.
 */
interface Fingerprint {
    val type: String
    /**
     * Means nothing without type, since each hash gives the same key a different value.
     */
    val value: String
}
