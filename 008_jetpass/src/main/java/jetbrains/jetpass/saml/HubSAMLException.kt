/*
 * Defines a SAML error that carries a numeric code and an error key alongside its message. The
 * companion holds one factory per failure, covering request decoding, service provider checks, the
 * OAuth hand-off, user email checks and response building. Every factory uses code 400 or 403.
 * `toError` turns an instance into a Hub `Error`.
 */
package jetbrains.jetpass.saml

import com.intellij.hub.core.Error
import com.intellij.hub.core.ErrorImpl
import org.opensaml.common.SAMLException

class HubSAMLException : SAMLException {
  val code: Int
  val error: String

  /**
   * The second constructor also keeps the underlying exception as the cause.
   */
  constructor(code: Int, error: String, message: String) : super(message) {
    this.code = code
    this.error = error
  }

  constructor(code: Int, error: String, message: String, cause: Exception) : super(message, cause) {
    this.code = code
    this.error = error
  }

  fun toError(): Error {
    // `message` is nullable as inherited from `Throwable`, so the third argument falls back to the
    // error key while the fourth gets `message` unchanged, possibly null.
    return ErrorImpl(error, code, message ?: error, message)
  }

  companion object {
    /**
     * This factory, the other three request-decoding factories and `missingSAMLRequestParameter`
     * all share the key `saml_malformed_request` with code 400, so only the message text tells
     * them apart; the cause's message is embedded in that text.
     */
    fun cantDecodeBase64Request(cause: Exception) = HubSAMLException(
        400, "saml_malformed_request",
        "Cannot decode SAML request base64: ${cause.message}",
        cause
    )

    fun cantDeflateRequest(cause: Exception) = HubSAMLException(
        400, "saml_malformed_request",
        "Cannot deflate SAML request: ${cause.message}",
        cause
    )

    fun cantParseXMLRequest(cause: Exception) = HubSAMLException(
        400, "saml_malformed_request",
        "Cannot parse SAML request XML: ${cause.message}",
        cause
    )

    fun cantUnmarshallRequest(cause: Exception) = HubSAMLException(
        400, "saml_malformed_request",
        "Cannot unmarshall SAML authn request: ${cause.message}",
        cause
    )

    /**
     * The assertion consumer URL clause is added only when `acsURL` is non-null.
     */
    fun unregisteredServiceProvider(issuer: String, acsURL: String? = null): HubSAMLException {
      return HubSAMLException(
          400, "saml_unregistered_service_provider",
          "SAML 2.0 Service Provider \"$issuer\" " +
              (if (acsURL != null) " with assertion consumer URL \"$acsURL\"" else "") +
              " is not registered"
      )
    }

    fun wrongACSUrl(issuer: String, expectedURL: String, actualURL: String) = HubSAMLException(
        400, "saml_bad_acs_url",
        "Wrong assertion consumer service URL for the service provider with issuer \"$issuer\". " +
            "Expected \"$expectedURL\" but found \"$actualURL\""
    )

    /**
     * A null code or description falls back to a default key or text; a non-null code becomes the
     * error key verbatim, so this key need not start with `saml_`.
     */
    fun oauthError(code: String?, description: String?) = HubSAMLException(
        403,
        code ?: "saml_oauth_error",
        description ?: "OAuth authorization failed")

    fun stateMismatch() = HubSAMLException(
        403,
        "saml_state_mismatch",
        "SAML authorization session state mismatch. Possible CSRF attack or page refresh")

    fun unresolvedOAuthCode() = HubSAMLException(
        403,
        "saml_oauth_code_unresolved",
        "OAuth 2.0 authentication code couldn't be resolved")

    /**
     * Both email factories use code 400 and put the login between typographic quotation marks.
     */
    fun emailRequired(login: String) = HubSAMLException(
        400,
        "saml_email_required",
        "Cannot authenticate user \u201c$login\u201d with SAML because the user has no email"
    )

    fun emailUnverified(login: String) = HubSAMLException(
        400,
        "saml_email_unverified",
        "Cannot authenticate user \u201c$login\u201d with SAML because the user's email is not verified"
    )

    fun cantBuildResponse(cause: Exception) = HubSAMLException(
        400, "saml_bad_response",
        "Cannot build SAML response: ${cause.message}",
        cause
    )

    fun missingSAMLRequestParameter() = HubSAMLException(
        400, "saml_malformed_request",
        "SAMLRequest query parameter is missing"
    )
  }
}
