package jetbrains.jetpass.auth.module.saml.dnq.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.ServletRequestCredentials
import jetbrains.jetpass.auth.module.dnq.ui.json.ButtonAuthModuleJSON
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdFile
import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalAuthModule
import jetbrains.jetpass.userManagement.persistence.toDataURI
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

private val daoContainer: JetPassDAOContainer by SpringUtils.bean()

/**
 * Logs users in through a SAML 2.0 identity provider, the hub being the service provider: the
 * provider's entity id, the fingerprint of its signing certificate, and the attributes that carry
 * the user's login, names and email.
 */
class XdSamlAuthModule(entity: Entity) : XdExternalAuthModule(entity) {
    // The string is the stored entity type name; changing it leaves existing records under the old
    // name.
    companion object : XdUUIDObjectNaturalEntityType<XdSamlAuthModule>("SamlAuthSetting") {
        /**
         * A null argument leaves that required property unset.
         */
        fun new(name: String?, url: String?, spEntityId: String?, idpEntityId: String?, certificateFingerprint: String?): XdSamlAuthModule = new {
            init(name, url)
            // Must be a name MessageDigest.getInstance accepts, since the handler hashes the
            // provider's certificate with it.
            certificateFingerprintAlgorithm = "SHA-256"
            spEntityId?.let { this.spEntityId = it }
            idpEntityId?.let { this.idpEntityId = it }
            certificateFingerprint?.let { this.certificateFingerprint = it }
        }
    }

    override val type: String = "SAML 2.0"

    // Stored trimmed, so the audience and issuer checks compare against ids without surrounding
    // whitespace.
    var spEntityId by xdRequiredStringProp(trimmed = true)
    var idpEntityId by xdRequiredStringProp(trimmed = true)
    // Compared with the certificate's hex digest after lowercasing and dropping separators.
    var certificateFingerprint by xdRequiredStringProp(trimmed = true)
    var certificateFingerprintAlgorithm by xdRequiredStringProp(trimmed = true)

    /** The key the hub signs its requests with. */
    var key: XdKeyStore? by xdLink0_1(XdKeyStore, onTargetDelete = OnDeletePolicy.CLEAR)
    var contactUser: XdUser? by xdLink0_1(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)

    // Optional: with a null name, the handler fills nothing from attributes for that field.
    var loginAttributeName by xdStringProp(trimmed = true)
    var firstNameAttributeName by xdStringProp(trimmed = true)
    var lastNameAttributeName by xdStringProp(trimmed = true)
    var fullNameAttributeName by xdStringProp(trimmed = true)
    var emailAttributeName by xdStringProp(trimmed = true)
    // Applied to every email the provider sends, both on login and in new user details.
    var isEmailVerified by xdBooleanProp()
    // Deleting the module deletes its button file; deleting the file only clears this link.
    var buttonFile: XdFile? by xdLink0_1(XdFile, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    // A data URI of the button image, or null when there is none.
    val iconURI: String?
        get() = buttonFile?.let { toDataURI(it) }

    override fun getCredentialsType(): Class<ServletRequestCredentials> = ServletRequestCredentials::class.java

    // A new handler on every call, bound to this module.
    override fun getAuthenticationHandler() = SamlFederatedAuthenticationHandler(this, daoContainer)

    override fun getAuthModuleDescriptor(authUrl: AuthUrl) = ButtonAuthModuleJSON().also {
        it.name = name
        it.url = authUrl.getFederatedStartURL(uuid)
        it.icon = iconURI
    }

    /** Where the identity provider posts its assertions to: the module's return address. */
    fun getAcsUrl(authUrl: AuthUrl): String = authUrl.getFederatedReturnURL(uuid)

    /** Where the hub's metadata as this service provider is: its entity id names that address. */
    @Suppress("UNUSED_PARAMETER")
    fun getSpMetadataUrl(authUrl: AuthUrl): String = spEntityId
}
