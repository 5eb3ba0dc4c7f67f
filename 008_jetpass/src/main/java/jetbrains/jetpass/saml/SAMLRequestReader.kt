/*
 * Parses SAML AuthnRequest and LogoutRequest XML from a stream and turns it into request models,
 * using the registered metadata of the request's service provider. Each read goes through the same
 * steps: parse with this instance's DocumentBuilder, unmarshal into an OpenSAML object, log the
 * pretty-printed XML at debug level, then look up the issuer through the subclass's
 * resolveServiceProvider. Parse failures, unmarshal failures and unknown issuers all surface as
 * HubSAMLException.
 */
package jetbrains.jetpass.saml

import java.io.InputStream

import javax.xml.parsers.DocumentBuilder

import jetbrains.jetpass.SAMLFacade
import jetbrains.jetpass.saml.api.ServiceProviderMetadata
import jetbrains.jetpass.saml.response.SupportedNameIdType
import jetbrains.jetpass.xml.unmarshall

import mu.KLogging

import org.opensaml.saml2.core.AuthnRequest
import org.opensaml.saml2.core.LogoutRequest
import org.opensaml.xml.util.XMLHelper
import org.w3c.dom.Document
import org.w3c.dom.Element

abstract class SAMLRequestReader {

    companion object : KLogging()

    /**
     * Created once per reader and reused by every readElement call on this instance.
     */
    private val documentBuilder: DocumentBuilder

    init {
        this.documentBuilder = SAMLFacade.documentBuilderFactory.newDocumentBuilder()
    }

    /**
     * Always answers to the registered assertion consumer URL, never to a URL that only the
     * request supplies.
     */
    fun readAuthnRequest(input: InputStream, relayState: String? = null): SAMLAuthnRequest {
        val element = input.readElement()
        val authnRequest =
                try {
                    element.unmarshall<AuthnRequest>()
                } catch (e: Exception) {
                    throw HubSAMLException.cantUnmarshallRequest(e)
                }

        logger.debug { "SAML AuthnRequest:\n${XMLHelper.prettyPrintXML(authnRequest.dom)}" }

        val issuer = authnRequest.issuer.value
        val serviceProvider = resolveServiceProvider(issuer)
        if (serviceProvider != null) {
            val acs = authnRequest.assertionConsumerServiceURL
            val expected = serviceProvider.assertionConsumerUrl
            // A mismatch is rejected only when both URLs are present. For example, a request
            // without an ACS URL passes this check, and the registered URL is used.
            if (acs != null
                    && expected != null
                    && acs != expected) {
                throw HubSAMLException.wrongACSUrl(issuer, expected, acs)
            }

            val acsUrl = expected ?: throw NullPointerException("Assertion consumer URL of the service provider $issuer shouldn't be empty")

            return SAMLAuthnRequest(
                    authnRequest.id,
                    acsUrl,
                    issuer,
                    SupportedNameIdType.decode(authnRequest.nameIDPolicy?.format ?: defaultNameIDFormat),
                    authnRequest.issueInstant,
                    relayState,
                    false,
                    serviceProvider.loginAttributeName,
                    serviceProvider.fullNameAttributeName,
                    serviceProvider.emailAttributeName,
                    serviceProvider.groupsAttributeName)
        } else {
            throw HubSAMLException.unregisteredServiceProvider(issuer, authnRequest.assertionConsumerServiceURL)
        }
    }

    fun readLogoutRequest(input: InputStream, returnTo: String?): SAMLLogoutRequest {
        val element = input.readElement()
        val request: LogoutRequest =
                try {
                    element.unmarshall<LogoutRequest>()

                } catch (e: Exception) {
                    throw HubSAMLException.cantUnmarshallRequest(e)
                }

        logger.debug { "SAML LogoutRequest:\n${XMLHelper.prettyPrintXML(request.dom)}" }

        val issuer = request.issuer.value
        val serviceProvider = resolveServiceProvider(issuer)
        if (serviceProvider != null) {
            // Logout answers also go to the registered assertion consumer URL. Metadata without
            // that URL is rejected with a NullPointerException.
            val acsUrl = serviceProvider.assertionConsumerUrl
                    ?: throw NullPointerException("Assertion consumer URL of the service provider $issuer shouldn't be empty")

            return SAMLLogoutRequest(
                    request.id,
                    acsUrl,
                    serviceProvider.isLogoutResponseSupported ?: false,
                    issuer,
                    SupportedNameIdType.decode(request.nameID.format ?: defaultNameIDFormat),
                    request.nameID.value,
                    request.issueInstant,
                    returnTo)

        } else {
            throw HubSAMLException.unregisteredServiceProvider(issuer)
        }
    }

    /**
     * Parses the whole stream into a DOM and returns its root element. Any parser exception is
     * wrapped as HubSAMLException.
     */
    protected fun InputStream.readElement(): Element {
        val xmlRequest: Document
        try {
            xmlRequest = documentBuilder.parse(this)
        } catch (e: Exception) {
            throw HubSAMLException.cantParseXMLRequest(e)
        }

        return xmlRequest.documentElement
    }

    /**
     * Returns null for an unknown issuer, which both read methods turn into an
     * unregistered-service-provider error.
     */
    abstract fun resolveServiceProvider(issuer: String): ServiceProviderMetadata?

    abstract val defaultNameIDFormat: String
}
