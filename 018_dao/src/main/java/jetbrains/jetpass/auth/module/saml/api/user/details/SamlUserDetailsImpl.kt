package jetbrains.jetpass.auth.module.saml.api.user.details

import jetbrains.jetpass.auth.module.saml.rest.client.api.SamlUserDetails
import jetbrains.jetpass.pojo.api.authority.BaseUserDetailsImpl

/** A user as a SAML identity provider's assertion names them: the name id and the login attribute. */
class SamlUserDetailsImpl(private val nameId: String, private val login: String?) : BaseUserDetailsImpl(), SamlUserDetails {
    override fun getNameId(): String = nameId

    /**
     * Null when the module names no login attribute or the assertion has no non-blank value for
     * it.
     */
    override fun getLogin(): String? = login
}
