/*
 * Builds a SAML 2.0 metadata document for an identity provider and returns it as an XML string.
 * build assembles an EntityDescriptor with one IDPSSODescriptor and an Organization. It marshalls
 * the tree to a DOM node, logs a pretty-printed copy at debug level and then serializes the node.
 * Each element is created from its DEFAULT_ELEMENT_NAME and filled in through a receiver lambda,
 * so the nesting of the code mirrors the nesting of the XML.
 */
package jetbrains.jetpass.saml.response

import java.net.URI
import java.security.interfaces.DSAPublicKey
import java.security.interfaces.RSAPublicKey
import jetbrains.jetpass.saml.api.IdentityProviderMetadata
import jetbrains.jetpass.xml.invoke
import jetbrains.jetpass.xml.marshall
import mu.KLogging
import org.opensaml.common.xml.SAMLConstants
import org.opensaml.saml2.core.NameIDType
import org.opensaml.saml2.metadata.EntityDescriptor
import org.opensaml.saml2.metadata.IDPSSODescriptor
import org.opensaml.saml2.metadata.KeyDescriptor
import org.opensaml.saml2.metadata.LocalizedString
import org.opensaml.saml2.metadata.NameIDFormat
import org.opensaml.saml2.metadata.Organization
import org.opensaml.saml2.metadata.OrganizationDisplayName
import org.opensaml.saml2.metadata.OrganizationName
import org.opensaml.saml2.metadata.OrganizationURL
import org.opensaml.saml2.metadata.SingleLogoutService
import org.opensaml.saml2.metadata.SingleSignOnService
import org.opensaml.xml.security.credential.UsageType
import org.opensaml.xml.security.keyinfo.KeyInfoHelper
import org.opensaml.xml.signature.KeyInfo
import org.opensaml.xml.signature.KeyValue
import org.opensaml.xml.util.XMLHelper

/**
 * postBinding and httpRedirectBinding become the two single sign-on locations, and
 * logoutRedirectBinding becomes the only single logout location.
 */
class IDPMetadataBuilder(
    private val metadata: IdentityProviderMetadata,
    private val postBinding: URI,
    private val httpRedirectBinding: URI,
    private val logoutRedirectBinding: URI) {

    companion object: KLogging()

    /**
     * Builds a new tree on each call and returns compact XML; only the log gets the indented form.
     */
    fun build(): String {
        val idpServerDescriptor = EntityDescriptor.DEFAULT_ELEMENT_NAME<EntityDescriptor> {
            entityID = metadata.entityId

            roleDescriptors += IDPSSODescriptor.DEFAULT_ELEMENT_NAME<IDPSSODescriptor> {
                // Tells service providers that their authentication requests need not be signed.
                wantAuthnRequestsSigned = false
                addSupportedProtocol("urn:oasis:names:tc:SAML:2.0:protocol")

                // Publish the signing key only when a key store is configured
                metadata.keyStore?.data?.let { keyStoreData ->
                    val ext = KeyStoreDataExt(keyStoreData)
                    keyDescriptors += KeyDescriptor.DEFAULT_ELEMENT_NAME<KeyDescriptor> {
                        use = UsageType.SIGNING
                        keyInfo = KeyInfo.DEFAULT_ELEMENT_NAME<KeyInfo> {
                            keyValues += KeyValue.DEFAULT_ELEMENT_NAME<KeyValue> {
                                val pub = ext.publicKey
                                // Only RSA and DSA keys get a child element here; a key of any
                                // other type leaves this KeyValue empty, though the KeyDescriptor
                                // is still added.
                                when (pub) {
                                    is RSAPublicKey -> rsaKeyValue = KeyInfoHelper.buildRSAKeyValue(pub)
                                    is DSAPublicKey -> dsaKeyValue = KeyInfoHelper.buildDSAKeyValue(pub)
                                }
                            }
                        }
                    }
                }

                // Three name ID formats are listed in this order: email, persistent and transient.
                nameIDFormats += NameIDFormat.DEFAULT_ELEMENT_NAME<NameIDFormat> { format = NameIDType.EMAIL }
                nameIDFormats += NameIDFormat.DEFAULT_ELEMENT_NAME<NameIDFormat> { format = NameIDType.PERSISTENT }
                nameIDFormats += NameIDFormat.DEFAULT_ELEMENT_NAME<NameIDFormat> { format = NameIDType.TRANSIENT }

                singleSignOnServices += SingleSignOnService.DEFAULT_ELEMENT_NAME<SingleSignOnService> {
                    binding = SAMLConstants.SAML2_POST_BINDING_URI
                    // toASCIIString percent-encodes any non-ASCII characters, so the Location
                    // attribute holds only ASCII.
                    location = postBinding.toASCIIString()
                }

                // A second sign-on endpoint under the redirect binding, so a service provider can
                // use either binding.
                singleSignOnServices += SingleSignOnService.DEFAULT_ELEMENT_NAME<SingleSignOnService> {
                    binding = SAMLConstants.SAML2_REDIRECT_BINDING_URI
                    location = httpRedirectBinding.toASCIIString()
                }

                singleLogoutServices += SingleLogoutService.DEFAULT_ELEMENT_NAME<SingleLogoutService> {
                    binding = SAMLConstants.SAML2_REDIRECT_BINDING_URI
                    location = logoutRedirectBinding.toASCIIString()
                }
            }

            organization = Organization.DEFAULT_ELEMENT_NAME<Organization> {
                // Every organization string is tagged with the language "en", whatever its
                // content.
                organizationNames += OrganizationName.DEFAULT_ELEMENT_NAME<OrganizationName> { name = LocalizedString(metadata.name, "en") }

                displayNames += OrganizationDisplayName.DEFAULT_ELEMENT_NAME<OrganizationDisplayName> {
                    name = LocalizedString("Sample Identity Provider @ ${metadata.entityId}", "en")
                }

                urLs += OrganizationURL.DEFAULT_ELEMENT_NAME<OrganizationURL> { url = LocalizedString("https://idp.example", "en") }
            }
        }.marshall()

        /**
         * The message lambda is evaluated only when debug logging is enabled, so pretty-printing
         * costs nothing otherwise.
         */
        logger.debug { "Descriptor: ${XMLHelper.prettyPrintXML(idpServerDescriptor)}" }
        return XMLHelper.nodeToString(idpServerDescriptor)
    }
}
