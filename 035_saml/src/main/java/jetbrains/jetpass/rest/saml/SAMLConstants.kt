/*
 * Fixed SAML parameter names for requests, responses and relay state.
 */
package jetbrains.jetpass.rest.saml

public object SAMLConstants {
    public const val SAML_REQUEST: String = "SAMLRequest"

    public const val SAML_RESPONSE: String = "SAMLResponse"

    public const val RELAY_STATE: String = "RelayState"

}
