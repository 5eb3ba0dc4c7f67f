/*
 * Checks one full round trip of a signed authn response. The response is signed with a fresh RSA
 * key, and the XML is parsed with SAMLFacade's namespace-aware factory and unmarshalled. The test
 * then compares its fields with the inputs and validates the signature, both against the SAML
 * profile and with the public key.
 */
package jetbrains.jetpass.saml

import java.security.KeyPairGenerator
import jetbrains.jetpass.SAMLFacade
import jetbrains.jetpass.saml.response.SupportedNameIdType
import jetbrains.jetpass.xml.unmarshall
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.opensaml.saml2.core.Response
import org.opensaml.saml2.core.StatusCode
import org.opensaml.security.SAMLSignatureProfileValidator
import org.opensaml.xml.schema.XSString
import org.opensaml.xml.security.SecurityHelper
import org.opensaml.xml.signature.SignatureValidator

class SAMLResponseWriterTest {

    @Test
    fun `a signed response to an authn request parses back and its signature holds`() {
        // A new 2048-bit key pair is made for each run, so the test relies on no stored key.
        val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        // The first three arguments are checked below as the request id, the ACS URL and the
        // audience.
        val request = SAMLAuthnRequest("_request1", "https://sp.test/acs", "https://sp.test/entity",
                SupportedNameIdType.EMAIL, DateTime(), "relay")
        // The attributes cover both a single value and two values under one name.
        val response = SAMLAuthnResponse("jane@mail.test", "https://idp.test/entity",
                attributes = mapOf("uid" to listOf("jane"), "member-of" to listOf("All Users", "Admins")))

        val xml = SAMLResponseWriter().writeAuthnResponse(request, response,
                SecurityHelper.getSimpleCredential(keyPair.public, keyPair.private))

        // Using SAMLFacade also bootstraps the SAML library before unmarshall runs.
        val document = SAMLFacade.documentBuilderFactory.newDocumentBuilder().parse(xml.byteInputStream())
        val parsed = document.documentElement.unmarshall<Response>()
        assertEquals("_request1", parsed.inResponseTo)
        assertEquals(StatusCode.SUCCESS_URI, parsed.status.statusCode.value)
        val assertion = parsed.assertions.single()
        assertEquals("jane@mail.test", assertion.subject.nameID.value)
        assertEquals(SupportedNameIdType.EMAIL.uri, assertion.subject.nameID.format)
        assertEquals("https://sp.test/acs", assertion.subject.subjectConfirmations.single().subjectConfirmationData.recipient)
        assertEquals("https://sp.test/entity", assertion.conditions.audienceRestrictions.single().audiences.single().audienceURI)
        assertEquals(response.sessionIndex, assertion.authnStatements.single().sessionIndex)
        // Each attribute is turned into a name-to-values map, so the check below also compares the
        // order of the values.
        val attributes = assertion.attributeStatements.single().attributes
                .associate { attribute -> attribute.name to attribute.attributeValues.map { (it as XSString).value } }
        assertEquals(mapOf("uid" to listOf("jane"), "member-of" to listOf("All Users", "Admins")), attributes)

        // The first validator checks the structure that the SAML profile requires. The second
        // checks the signature value with the public key alone. Either one fails the test by
        // throwing.
        SAMLSignatureProfileValidator().validate(parsed.signature)
        SignatureValidator(SecurityHelper.getSimpleCredential(keyPair.public, null)).validate(parsed.signature)
    }
}
