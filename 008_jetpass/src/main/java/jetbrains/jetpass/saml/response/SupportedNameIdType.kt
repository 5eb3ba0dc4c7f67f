/*
 * Maps SAML NameID format URIs to the supported name identifier types.
 */
package jetbrains.jetpass.saml.response

import mu.KLogging

enum class SupportedNameIdType(val uri: String) {

    UNSPECIFIED("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified"),
    EMAIL("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress"),
    PERSISTENT("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent"),
    TRANSIENT("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");

    companion object : KLogging() {
        /**
         * Matches the URI exactly. Any other value logs a warning and yields UNSPECIFIED; for
         * example, urn:oasis:names:tc:SAML:2.0:nameid-format:unspecified does not match, because
         * the enum holds the 1.1 form.
         */
        fun decode(uri: String): SupportedNameIdType {
            return SupportedNameIdType.values().find { it.uri == uri } ?: run {
                    logger.warn { "Name Type for uri: $uri is not found or nut supported. ${SupportedNameIdType.UNSPECIFIED.uri} will be used instead" }
                    SupportedNameIdType.UNSPECIFIED
                }
        }
    }
}
