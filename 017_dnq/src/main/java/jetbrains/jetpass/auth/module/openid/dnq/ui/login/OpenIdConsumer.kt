/*
 * Runs the relying-party side of an OpenID login with openid4java. discover resolves the module's
 * URL and associates with the provider. buildRequest turns that discovery into a redirect URL that
 * asks for the attribute schemas the module configures. verifyResponse checks the provider's
 * callback against the same discovery and builds user details from the AX and SReg data. Callers
 * must keep the DiscoveryInformation from discover and pass it to both later calls. Each instance
 * has its own ConsumerManager but plugs in the file-level stores, so all instances share
 * association and nonce state.
 */
package jetbrains.jetpass.auth.module.openid.dnq.ui.login

import jetbrains.jetpass.auth.module.openid.api.user.details.OpenIDUserDetailsImpl
import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDAuthModule
import jetbrains.jetpass.auth.module.openid.rest.client.api.OpenIDUserDetails
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.pojo.api.authority.profile.EmailContactImpl
import jetbrains.jetpass.pojo.api.authority.profile.EmailUtils
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import org.openid4java.OpenIDException
import org.openid4java.consumer.ConsumerManager
import org.openid4java.consumer.VerificationResult
import org.openid4java.discovery.DiscoveryInformation
import org.openid4java.message.AuthSuccess
import org.openid4java.message.ParameterList
import org.openid4java.message.ax.AxMessage
import org.openid4java.message.ax.FetchRequest
import org.openid4java.message.ax.FetchResponse
import org.openid4java.message.sreg.SRegMessage
import org.openid4java.message.sreg.SRegResponse

/**
 * connectionTimeout becomes the manager's connect timeout, and readTimeout becomes its socket
 * timeout.
 */
class OpenIdConsumer(connectionTimeout: Int, readTimeout: Int) {

    companion object {
        /**
         * Picks a display name in priority order: fullName, then "first last", then first alone,
         * then last alone, then the email with its domain trimmed, then identifier; empty strings
         * count as absent, so first "Ann" with an empty last name gives "Ann".
         */
        fun resolveFullName(
                identifier: String,
                email: String?,
                firstName: String?,
                lastName: String?,
                fullName: String?
        ): String {
            return when {
                !fullName.isNullOrEmpty() -> fullName!!
                !firstName.isNullOrEmpty() && !lastName.isNullOrEmpty() -> {
                    "$firstName $lastName"
                }
                !firstName.isNullOrEmpty() -> firstName!!
                !lastName.isNullOrEmpty() -> lastName!!

                !email.isNullOrEmpty() -> EmailUtils.trimDomain(email!!)
                else -> identifier
            }
        }

        /**
         * Looks up the alias the response maps to the schema and returns the first non-empty
         * string among its values; a null or empty schema returns null without reading the
         * response.
         */
        private fun getValue(response: FetchResponse, schema: String?): String? {
            if (!schema.isNullOrEmpty()) {
                val values = response.getAttributeValues(response.getAttributeAlias(schema))
                return values.asSequence().filterIsInstance<String>().firstOrNull { it.isNotEmpty() }
            }
            return null
        }
    }

    val manager: ConsumerManager = ConsumerManager()

    init {
        // These stores are file-level singletons, so every OpenIdConsumer in the process uses the
        // same association and nonce data.
        manager.associations = associations
        manager.nonceVerifier = nonceVerifier
        manager.setPrivateAssociationStore(privateAssociationStore)
        manager.setSocketTimeout(readTimeout)
        manager.setConnectTimeout(connectionTimeout)
    }

    fun discover(module: XdOpenIDAuthModule): DiscoveryInformation {
        val discoveries = manager.discover(module.url)
        // The discovery returned here is the endpoint the manager associated with, and it must be
        // handed unchanged to buildRequest and verifyResponse.
        return manager.associate(discoveries)
    }

    fun buildRequest(discovered: DiscoveryInformation, module: XdOpenIDAuthModule, returnURL: String): String {
        val authRequest = manager.authenticate(discovered, returnURL)

        // Each configured schema becomes a required AX attribute under a fixed alias; getValue
        // later finds values by schema rather than by these alias names, and unset schemas are
        // simply not requested.
        val request = FetchRequest.createFetchRequest()
        if (!module.emailSchema.isNullOrEmpty()) {
            request.addAttribute("Email", module.emailSchema, true)
        }
        if (!module.firstNameSchema.isNullOrEmpty()) {
            request.addAttribute("FirstName", module.firstNameSchema, true)
        }
        if (!module.lastNameSchema.isNullOrEmpty()) {
            request.addAttribute("LastName", module.lastNameSchema, true)
        }
        if (!module.fullNameSchema.isNullOrEmpty()) {
            request.addAttribute("FullName", module.fullNameSchema, true)
        }
        if (!module.avatarSchema.isNullOrEmpty()) {
            request.addAttribute("Avatar", module.avatarSchema, true)
        }

        authRequest.addExtension(request)

        // Passing true produces a URL with the request parameters included, so the caller can
        // redirect the browser straight to it.
        return authRequest.getDestinationUrl(true)
    }

    fun verifyResponse(discovered: DiscoveryInformation, module: XdOpenIDAuthModule,
                       receivingURL: String, parameterMap: Map<String, Array<String>>,
                       container: JetPassDAOContainer): OpenIDUserDetails {
        val openidResp = ParameterList(parameterMap)

        val verification: VerificationResult
        try {
            // Any exception during verification, not only OpenIDException, is rethrown as
            // authFailed.
            verification = manager.verify(receivingURL, openidResp, discovered)
        } catch (e: Exception) {
            throw OpenIDAuthenticationException.authFailed(e)
        }

        // Any response type other than AuthSuccess becomes authDenied before the verified id is
        // checked.
        val success = verification.authResponse as? AuthSuccess ?: throw OpenIDAuthenticationException.authDenied()

        val verified = verification.verifiedId
        // A null verified id means the assertion did not pass verification and falls through to
        // responseUnverified below.
        if (verified != null) {
            val identifier = verified.identifier
            var email: String? = null
            var firstName: String? = null
            var lastName: String? = null
            var fullName: String? = null
            var avatar: String? = null

            if (success.hasExtension(AxMessage.OPENID_NS_AX)) {
                try {
                    val ext = success.getExtension(AxMessage.OPENID_NS_AX)
                    // An AX extension that is not a fetch response is ignored, so every field
                    // stays null at this point.
                    if (ext is FetchResponse) {
                        email = getValue(ext, module.emailSchema)
                        firstName = getValue(ext, module.firstNameSchema)
                        lastName = getValue(ext, module.lastNameSchema)
                        fullName = getValue(ext, module.fullNameSchema)
                        avatar = getValue(ext, module.avatarSchema)
                    }
                } catch (e: OpenIDException) {
                    throw OpenIDAuthenticationException.cantGetUser(e)
                }

            }
            // SReg runs after AX, so when a provider sends both, a field present in SReg replaces
            // its AX value; fields absent from SReg keep their AX data.
            if (success.hasExtension(SRegMessage.OPENID_NS_SREG)) {
                try {
                    val ext = success.getExtension(SRegMessage.OPENID_NS_SREG)
                    if (ext is SRegResponse) {
                        // SReg values are read under fixed attribute names, regardless of the
                        // schemas configured on the module.
                        email = ext.getAttributeValue("email") ?: email
                        firstName = ext.getAttributeValue("FirstName") ?: firstName
                        lastName = ext.getAttributeValue("LastName") ?: lastName
                        fullName = ext.getAttributeValue("fullname") ?: fullName
                        avatar = ext.getAttributeValue("Avatar") ?: avatar
                    }
                } catch (e: OpenIDException) {
                    throw OpenIDAuthenticationException.cantGetUser(e)
                }

            }

            val userDetails = OpenIDUserDetailsImpl()
            // wrapEntity is given the XdAuthModule view of the module, so the details reference
            // the persisted module.
            userDetails.authModule = container
                    .jetPassAuthModuleDAO.wrapEntity(module as XdAuthModule)
            userDetails.identifier = identifier
            // Email is set only when some extension supplied one, and its verified flag comes from
            // the module setting rather than the provider.
            if (email != null) {
                userDetails.email = EmailContactImpl(email, module.isEmailVerified)
            }
            // Because resolveFullName falls back to the identifier, a full name is always set even
            // when no attributes came back.
            userDetails.fullName = resolveFullName(identifier, email, firstName, lastName, fullName)
            userDetails.avatar = avatar
            return userDetails
        }
        throw OpenIDAuthenticationException.responseUnverified()
    }
}
