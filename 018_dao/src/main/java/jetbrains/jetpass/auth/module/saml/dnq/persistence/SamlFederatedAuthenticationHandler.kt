/*
 * Runs both halves of a SAML login against one XdSamlAuthModule: start sends the browser off with
 * a compressed, encoded request carrying the state id, which restoreState later reads back from
 * the relay state parameter, and authenticate reads the posted response. authenticate checks
 * status, issuer, signature through verify, then the validity window and audience, in that order,
 * throwing an AuthenticationException with its own code at the first failed check. Only after all
 * checks does it turn the assertion's subject and attributes into a SamlUserDetailsImpl. Each
 * setting is read from the module at the time of the call.
 */
package jetbrains.jetpass.auth.module.saml.dnq.persistence

import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response
import jetbrains.jetpass.SAMLFacade
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.auth.module.dnq.authentication.FederatedAuthenticationHandler
import jetbrains.jetpass.auth.module.dnq.authentication.ServletRequestCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.State
import jetbrains.jetpass.auth.module.saml.api.user.details.SamlUserDetailsImpl
import jetbrains.jetpass.auth.module.saml.rest.client.api.SamlUserDetails
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.pojo.api.authority.profile.EmailContactImpl
import jetbrains.jetpass.rest.saml.SAMLConstants as SamlBinding
import jetbrains.jetpass.saml.SAMLPostRequestDecoder
import jetbrains.jetpass.xml.invoke
import jetbrains.jetpass.xml.marshall
import jetbrains.jetpass.xml.unmarshall
import org.joda.time.DateTime
import org.opensaml.common.SAMLVersion
import org.opensaml.common.xml.SAMLConstants
import org.opensaml.saml2.core.AuthnRequest
import org.opensaml.saml2.core.Issuer
import org.opensaml.saml2.core.StatusCode
import org.opensaml.security.SAMLSignatureProfileValidator
import org.opensaml.xml.XMLObject
import org.opensaml.xml.schema.XSString
import org.opensaml.xml.security.SecurityHelper
import org.opensaml.xml.security.keyinfo.KeyInfoHelper
import org.opensaml.xml.signature.Signature
import org.opensaml.xml.signature.SignatureValidator
import org.opensaml.xml.util.XMLHelper
import org.opensaml.xml.validation.ValidationException
import org.opensaml.saml2.core.Response as SamlResponse

/**
 * A login at the module's SAML 2.0 identity provider, the hub being the service provider: the browser
 * goes to the provider's sign-on address (the module's url) with an authentication request over the
 * HTTP-Redirect binding and the state id as relay state; the provider posts its response to the
 * assertion consumer address (the module's return address). The response counts when the module's
 * identity provider issued it, signed it with the certificate of the module's fingerprint, and meant it
 * for the module's entity id now; its name id and the module's attributes make the user's details.
 */
class SamlFederatedAuthenticationHandler(
    private val module: XdSamlAuthModule,
    private val container: JetPassDAOContainer
) : FederatedAuthenticationHandler<SamlUserDetails> {

    /**
     * The request id starts with an underscore because SAML ids are XML NCNames, which may not
     * begin with a digit as a UUID can.
     */
    override fun start(request: HttpServletRequest, state: State, stateId: String, authUrl: AuthUrl): Response {
        val authnRequest = AuthnRequest.DEFAULT_ELEMENT_NAME<AuthnRequest> {
            id = "_" + UUID.randomUUID()
            version = SAMLVersion.VERSION_20
            issueInstant = DateTime.now()
            destination = module.url
            // The request asks for the HTTP-POST binding, matching authenticate, which reads the
            // response from a request parameter.
            assertionConsumerServiceURL = state.landingUri.toString()
            protocolBinding = SAMLConstants.SAML2_POST_BINDING_URI
            issuer = Issuer.DEFAULT_ELEMENT_NAME<Issuer> { value = module.spEntityId }
        }
        // The HTTP-Redirect binding wants raw DEFLATE without the zlib wrapper, hence nowrap true;
        // use closes the stream before toByteArray, so the compressed tail is flushed into the
        // bytes.
        val deflated = ByteArrayOutputStream().also { out ->
            DeflaterOutputStream(out, Deflater(Deflater.DEFAULT_COMPRESSION, true)).use { it.write(XMLHelper.nodeToString(authnRequest.marshall()).toByteArray()) }
        }.toByteArray()
        val url = module.url.orEmpty()
        // Joins with & when the sign-on address already has a query, e.g. one ending in ?tenant=1;
        // the Base64 text is URL-encoded since it can hold +, / and =. Response.seeOther answers
        // with 303 See Other.
        return Response.seeOther(URI.create(url + (if ('?' in url) "&" else "?") + SamlBinding.SAML_REQUEST + "=" + encode(Base64.getEncoder().encodeToString(deflated)) +
            "&" + SamlBinding.RELAY_STATE + "=" + encode(stateId))).build()
    }

    /**
     * Returns null without calling restoreState when the relay state parameter is absent;
     * otherwise its value is the state id start sent.
     */
    override fun restoreState(request: HttpServletRequest, authUrl: AuthUrl, restoreState: (String) -> State?): State? =
        request.getParameter(SamlBinding.RELAY_STATE)?.let(restoreState)

    @Throws(AuthenticationException::class)
    override fun authenticate(credentials: ServletRequestCredentials): SamlUserDetails? {
        // With no response parameter the login fails as saml-response-missing before anything is
        // parsed.
        val encoded = credentials.request.getParameter(SamlBinding.SAML_RESPONSE) ?: throw failure("saml-response-missing", "The identity provider sent no SAML response")
        val response = try {
            // The parameter is decoded from its POST-binding form, parsed with the SAMLFacade
            // document builder factory and unmarshalled; any exception here becomes
            // saml-response-invalid with the cause kept.
            SAMLFacade.documentBuilderFactory.newDocumentBuilder().parse(SAMLPostRequestDecoder(encoded).decode()).documentElement.unmarshall<SamlResponse>()
        } catch (e: Exception) {
            throw AuthenticationException("saml-response-invalid", "The SAML response can't be read: ${e.message}", e)
        }
        // A missing status or code counts as a refusal too, since null never equals the success
        // URI; the provider's own status message is used when it sent one.
        if (response.status?.statusCode?.value != StatusCode.SUCCESS_URI) {
            throw failure("saml-auth-failed", response.status?.statusMessage?.message ?: "The identity provider refused the login")
        }
        // Zero assertions and more than one both fail here, since singleOrNull gives null for
        // either.
        val assertion = response.assertions.singleOrNull() ?: throw failure("saml-response-invalid", "The SAML response holds no single assertion")
        // The assertion's issuer wins over the response's; when neither is set the issuer is null
        // and the comparison with the module's entity id fails.
        val issuer = assertion.issuer?.value ?: response.issuer?.value
        if (issuer != module.idpEntityId) throw failure("saml-wrong-issuer", "The SAML response comes from $issuer, not from ${module.idpEntityId}")
        // A signature on the response or on the assertion suffices, the response's taken first;
        // with neither the login fails as unsigned.
        verify(response.signature ?: assertion.signature ?: throw failure("saml-response-unsigned", "The SAML response is not signed"))
        val conditions = assertion.conditions
        // Fails when notBefore is still ahead, notOnOrAfter has been reached, or any audience
        // restriction lacks the module's entity id; absent conditions or bounds pass, because the
        // null-safe results are compared with true and false.
        if (conditions?.notBefore?.isAfterNow == true || conditions?.notOnOrAfter?.isAfterNow == false ||
            conditions?.audienceRestrictions.orEmpty().any { restriction -> restriction.audiences.none { it.audienceURI == module.spEntityId } }) {
            throw failure("saml-assertion-not-valid", "The SAML assertion is not meant for ${module.spEntityId} now")
        }
        // Maps attribute name to its string values; a value that isn't an XSString falls back to
        // its DOM text, and one with neither is dropped. A name repeated across statements keeps
        // its last list.
        val attributes = assertion.attributeStatements.flatMap { it.attributes }.associate { attribute ->
            attribute.name to attribute.attributeValues.mapNotNull { value: XMLObject -> (value as? XSString)?.value ?: value.dom?.textContent }
        }
        // Gives the first non-blank value, and null when the module names no attribute, the
        // attribute is absent, or every value is blank.
        fun attribute(name: String?): String? = name?.let { attributes[it]?.firstOrNull { value -> value.isNotBlank() } }
        val nameId = assertion.subject?.nameID?.value ?: throw failure("saml-response-invalid", "The SAML assertion names no subject")
        return SamlUserDetailsImpl(nameId, attribute(module.loginAttributeName)).apply {
            authModule = container.jetPassAuthModuleDAO.wrapEntity(module)
            // Full name is the full-name attribute, else first and last joined by a space: X and Y
            // give "X Y", only X gives "X", neither gives an empty string, turned into null.
            fullName = attribute(module.fullNameAttributeName)
                ?: listOfNotNull(attribute(module.firstNameAttributeName), attribute(module.lastNameAttributeName)).joinToString(" ").ifEmpty { null }
            // Email is set only when its attribute has a value, marked verified per the module's
            // isEmailVerified setting.
            email = attribute(module.emailAttributeName)?.let { EmailContactImpl(it, module.isEmailVerified) }
        }
    }

    /** The signature is made by the certificate it carries, and that certificate is the one of the module's fingerprint. */
    private fun verify(signature: Signature) {
        // Only the first certificate in the key info is used; no key info or no certificate fails
        // as saml-certificate-missing.
        val certificate = signature.keyInfo?.let { KeyInfoHelper.getCertificates(it).firstOrNull() }
            ?: throw failure("saml-certificate-missing", "The SAML response's signature carries no certificate")
        // Digest of the certificate's DER encoding as lowercase hex, two digits per byte, e.g.
        // bytes 0x0A and 0xFF give 0aff.
        val fingerprint = MessageDigest.getInstance(module.certificateFingerprintAlgorithm).digest(certificate.encoded).joinToString("") { "%02x".format(it) }
        // The stored fingerprint is lowercased and stripped of anything but letters and digits, so
        // AB:CD:01 matches the computed abcd01.
        if (fingerprint != module.certificateFingerprint.lowercase().filter { it.isLetterOrDigit() }) {
            throw failure("saml-certificate-unknown", "The SAML response is signed by a certificate other than the module's")
        }
        try {
            // The signature's SAML profile is checked before the cryptographic check with the
            // certificate's public key; a ValidationException from either becomes
            // saml-signature-invalid.
            SAMLSignatureProfileValidator().validate(signature)
            SignatureValidator(SecurityHelper.getSimpleCredential(certificate, null)).validate(signature)
        } catch (e: ValidationException) {
            throw AuthenticationException("saml-signature-invalid", "The SAML response's signature is not valid: ${e.message}", e)
        }
    }

    override fun getReturnUri(authUrl: AuthUrl): URI = URI.create(module.getAcsUrl(authUrl))

    /**
     * Failures built here carry no cause.
     */
    private fun failure(code: String, message: String) = AuthenticationException(code, message)

    /**
     * Form-encodes as UTF-8: spaces become + and characters such as +, / and = become percent
     * escapes.
     */
    private fun encode(value: String) = URLEncoder.encode(value, Charsets.UTF_8)
}
