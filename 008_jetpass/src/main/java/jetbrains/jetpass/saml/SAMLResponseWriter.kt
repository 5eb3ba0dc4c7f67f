/*
 * Builds the SAML 2.0 answers that an identity provider sends back to a service provider.
 * writeAuthnResponse builds a Response with one assertion, and writeLogoutResponse builds a
 * LogoutResponse; both take their ids and URLs from the request and their ids, times, name and
 * attributes from the response object. Both object trees are built with the element-name builder
 * syntax imported from the xml package, and both end in write. write attaches a signature if a
 * credential is given, marshalls the tree to a DOM, signs that DOM and returns it as a string.
 */
package jetbrains.jetpass.saml

import jetbrains.jetpass.xml.invoke
import jetbrains.jetpass.xml.marshall

import mu.KLogging

import org.opensaml.common.SAMLVersion
import org.opensaml.common.SignableSAMLObject
import org.opensaml.saml2.core.Assertion
import org.opensaml.saml2.core.Attribute
import org.opensaml.saml2.core.AttributeStatement
import org.opensaml.saml2.core.AttributeValue
import org.opensaml.saml2.core.Audience
import org.opensaml.saml2.core.AudienceRestriction
import org.opensaml.saml2.core.AuthnContext
import org.opensaml.saml2.core.AuthnContextClassRef
import org.opensaml.saml2.core.AuthnStatement
import org.opensaml.saml2.core.Conditions
import org.opensaml.saml2.core.Issuer
import org.opensaml.saml2.core.LogoutResponse
import org.opensaml.saml2.core.NameID
import org.opensaml.saml2.core.Response
import org.opensaml.saml2.core.Status
import org.opensaml.saml2.core.StatusCode
import org.opensaml.saml2.core.Subject
import org.opensaml.saml2.core.SubjectConfirmation
import org.opensaml.saml2.core.SubjectConfirmationData
import org.opensaml.xml.schema.XSString
import org.opensaml.xml.security.SecurityHelper
import org.opensaml.xml.security.credential.Credential
import org.opensaml.xml.signature.Signature
import org.opensaml.xml.signature.Signer
import org.opensaml.xml.util.XMLHelper

/**
 * Writes the identity provider's answers to service providers as XML documents, signed as a whole
 * when a credential is given.
 */
class SAMLResponseWriter {

    /**
     * Supplies the logger that write uses for its debug dump.
     */
    companion object : KLogging()

    /**
     * The Response and its assertion get separate ids, response.id and response.assertionId, but
     * share the issuer and the issue instant.
     */
    fun writeAuthnResponse(request: SAMLAuthnRequest, response: SAMLAuthnResponse, credential: Credential?): String {
        val samlResponse = Response.DEFAULT_ELEMENT_NAME<Response> {
            id = response.id
            version = SAMLVersion.VERSION_20
            issueInstant = response.issuedAt
            // inResponseTo and destination tie the answer to the request id and to the request's
            // ACS URL.
            inResponseTo = request.id
            destination = request.acsUrl
            issuer = issuer(response.issuer)
            // The status is always success; neither method in this class writes any other status
            // code.
            status = success()

            assertions += Assertion.DEFAULT_ELEMENT_NAME<Assertion> {
                id = response.assertionId
                version = SAMLVersion.VERSION_20
                issueInstant = response.issuedAt
                issuer = issuer(response.issuer)

                // The NameID format is the one the request asked for, and its value is
                // response.name.
                subject = Subject.DEFAULT_ELEMENT_NAME<Subject> {
                    nameID = NameID.DEFAULT_ELEMENT_NAME<NameID> {
                        format = request.nameIdFormat.uri
                        value = response.name
                    }
                    // bearer: whoever presents the assertion at the ACS URL before it expires
                    subjectConfirmations += SubjectConfirmation.DEFAULT_ELEMENT_NAME<SubjectConfirmation> {
                        method = SubjectConfirmation.METHOD_BEARER
                        subjectConfirmationData = SubjectConfirmationData.DEFAULT_ELEMENT_NAME<SubjectConfirmationData> {
                            recipient = request.acsUrl
                            inResponseTo = request.id
                            // The bearer confirmation expires at the same instant as the
                            // assertion's conditions.
                            notOnOrAfter = response.notOnOrAfterDate
                        }
                    }
                }

                // The assertion is valid from notBefore up to notOnOrAfter, and only for the
                // request's issuer, which is the service provider's entity id.
                conditions = Conditions.DEFAULT_ELEMENT_NAME<Conditions> {
                    notBefore = response.notBeforeDate
                    notOnOrAfter = response.notOnOrAfterDate
                    audienceRestrictions += AudienceRestriction.DEFAULT_ELEMENT_NAME<AudienceRestriction> {
                        audiences += Audience.DEFAULT_ELEMENT_NAME<Audience> {
                            audienceURI = request.issuer
                        }
                    }
                }

                // The authentication time is the issue time. The class ref is the
                // password-protected-transport context.
                authnStatements += AuthnStatement.DEFAULT_ELEMENT_NAME<AuthnStatement> {
                    authnInstant = response.issuedAt
                    sessionIndex = response.sessionIndex
                    authnContext = AuthnContext.DEFAULT_ELEMENT_NAME<AuthnContext> {
                        authnContextClassRef = AuthnContextClassRef.DEFAULT_ELEMENT_NAME<AuthnContextClassRef> {
                            authnContextClassRef = AuthnContext.PPT_AUTHN_CTX
                        }
                    }
                }

                // The attribute statement is left out entirely when there are no attributes.
                if (response.attributes.isNotEmpty()) {
                    attributeStatements += AttributeStatement.DEFAULT_ELEMENT_NAME<AttributeStatement> {
                        // Each attribute name becomes one Attribute with the basic name format and
                        // one value element per value, so "member-of" with two values gives one
                        // Attribute holding two values.
                        response.attributes.forEach { (attributeName, values) ->
                            attributes += Attribute.DEFAULT_ELEMENT_NAME<Attribute> {
                                name = attributeName
                                nameFormat = Attribute.BASIC
                                values.forEach { attributeValue ->
                                    attributeValues += AttributeValue.DEFAULT_ELEMENT_NAME<XSString>(XSString.TYPE_NAME) {
                                        value = attributeValue
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return write(samlResponse, credential)
    }

    /**
     * The logout answer has the same header fields and status as the authn answer, with no
     * assertion.
     */
    fun writeLogoutResponse(request: SAMLLogoutRequest, response: SAMLLogoutResponse, credential: Credential?): String {
        val logoutResponse = LogoutResponse.DEFAULT_ELEMENT_NAME<LogoutResponse> {
            id = response.id
            version = SAMLVersion.VERSION_20
            issueInstant = response.issuedAt
            inResponseTo = request.id
            destination = request.acsUrl
            issuer = issuer(response.issuer)
            status = success()
        }
        return write(logoutResponse, credential)
    }

    /**
     * Both message types use the same Issuer form, which holds only the entity id.
     */
    private fun issuer(entityId: String) = Issuer.DEFAULT_ELEMENT_NAME<Issuer> { value = entityId }

    /**
     * A Status that holds only the success code.
     */
    private fun success() = Status.DEFAULT_ELEMENT_NAME<Status> {
        statusCode = StatusCode.DEFAULT_ELEMENT_NAME<StatusCode> { value = StatusCode.SUCCESS_URI }
    }

    /**
     * The signature covers the DOM made by marshalling, so it is computed after marshalling and
     * written into that same DOM.
     */
    private fun write(message: SignableSAMLObject, credential: Credential?): String {
        // When there is no credential, the signature is null and the message is written unsigned.
        val signature = credential?.let {
            Signature.DEFAULT_ELEMENT_NAME<Signature> {
                signingCredential = it
                // algorithm, canonicalization and key info (the certificate) as the library's
                // security configuration picks them for this credential
                SecurityHelper.prepareSignatureParams(this, it, null, null)
            }
        }
        // The signature must be attached before marshalling so that its element is part of the DOM
        // that is built.
        message.signature = signature
        val element = message.marshall()
        // Signer fills in the signature value inside the DOM that marshall has just built.
        signature?.let { Signer.signObject(it) }
        // The lambda form means the XML is only pretty-printed when debug logging is on.
        logger.debug { "SAML response:\n${XMLHelper.prettyPrintXML(element)}" }
        // The string comes from the same element that was signed, so it carries the signature
        // value.
        return XMLHelper.nodeToString(element)
    }
}
