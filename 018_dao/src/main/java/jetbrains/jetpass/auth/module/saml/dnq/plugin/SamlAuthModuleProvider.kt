/*
 * Connects the SAML module's API form to its stored entity: createEntity makes a new
 * XdSamlAuthModule, updateEntity copies given settings onto an existing one, and wrapEntity
 * presents one as JetPassSamlAuthModule. For a new user signing in through such a module it picks
 * the login and visible name from the SamlUserDetails.
 */
package jetbrains.jetpass.auth.module.saml.dnq.plugin

import jetbrains.jetpass.auth.module.saml.dnq.dao.JetPassSamlAuthModule
import jetbrains.jetpass.auth.module.saml.dnq.persistence.XdSamlAuthModule
import jetbrains.jetpass.auth.module.saml.rest.client.api.SamlAuthModule
import jetbrains.jetpass.auth.module.saml.rest.client.api.SamlUserDetails
import jetbrains.jetpass.dao.dnq.authModule.ExternalAuthModuleProvider
import jetbrains.jetpass.pojo.api.authority.profile.EmailUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import org.springframework.stereotype.Component

@Component
class SamlAuthModuleProvider : ExternalAuthModuleProvider<SamlAuthModule, XdSamlAuthModule, SamlUserDetails>() {
    override val apiType: Class<SamlAuthModule> get() = SamlAuthModule::class.java
    override val entityType get() = XdSamlAuthModule

    override fun createEntity(item: SamlAuthModule): XdSamlAuthModule =
        XdSamlAuthModule.new(item.name, item.url ?: item.serverUrl, item.spEntityId, item.idpEntityId, item.certificateFingerprint)

    override fun wrapEntity(xd: XdSamlAuthModule): JetPassSamlAuthModule = JetPassSamlAuthModule(xd, container)

    /** A setting not given stays as it is; an empty attribute name clears it. */
    override fun updateEntity(xd: XdSamlAuthModule, item: SamlAuthModule) {
        // The base settings are updated first, then the SAML ones.
        super.updateEntity(xd, item)
        xd.setIfNotNull(XdSamlAuthModule::spEntityId, item.spEntityId)
        xd.setIfNotNull(XdSamlAuthModule::idpEntityId, item.idpEntityId)
        xd.setIfNotNull(XdSamlAuthModule::certificateFingerprint, item.certificateFingerprint)
        xd.setIfNotNull(XdSamlAuthModule::certificateFingerprintAlgorithm, item.certificateFingerprintAlgorithm)
        // An attribute name is written only when given and different from the stored value, so an
        // unchanged name causes no write; "" on a set name stores null.
        listOf(
            XdSamlAuthModule::loginAttributeName to item.loginAttributeName,
            XdSamlAuthModule::firstNameAttributeName to item.firstNameAttributeName,
            XdSamlAuthModule::lastNameAttributeName to item.lastNameAttributeName,
            XdSamlAuthModule::fullNameAttributeName to item.fullNameAttributeName,
            XdSamlAuthModule::emailAttributeName to item.emailAttributeName
        ).forEach { (property, value) -> value?.let { if (property.get(xd) != it) property.set(xd, it.ifEmpty { null }) } }
        xd.setIfNotNull(XdSamlAuthModule::isEmailVerified, item.isEmailVerified)
    }

    /**
     * Visible name is the non-blank full name, else the new-user login; with neither, the user's
     * visible name is left as it is.
     */
    override fun setupNewUser(user: XdUser, detail: SamlUserDetails) {
        (detail.fullName?.takeIf { it.isNotBlank() } ?: getNewUserLogin(detail))?.let { user.visibleName = it }
    }

    /** The login the provider gives, else the name id, without an email domain. */
    override fun getNewUserLogin(detail: SamlUserDetails): String? =
        (detail.login?.takeIf { it.isNotBlank() } ?: detail.nameId)?.let(EmailUtils::trimDomain)
}
