/*
 * Registers one Spring bean per searchable entity type, each built with textExtractor by naming
 * the entity class and listing the properties whose text it reads. Key and login properties pass
 * LOGIN_TOKENIZER and contact values pass CONTACT_TOKENIZER, while the other properties name no
 * tokenizer. The last four beans take two type arguments, and in the jabber and email beans the
 * sources lambda goes from a user to its contacts while the target lambda goes from each contact
 * back to its user.
 */
package jetbrains.jetpass.userManagement.persistence.text.processor

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdVCSUserName
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class TextExtractors {

    @Bean
    open fun authSettingsTextExtractor(): TextExtractor<XdAuthModule, XdAuthModule> = textExtractor(XdAuthModule) {
        prop(XdAuthModule::name)
        // The login passes LOGIN_TOKENIZER, so a value such as "j.doe-adm" yields the tokens j,
        // doe and adm, while name passes no tokenizer.
        prop(XdAuthModule::login, Tokenizer.LOGIN_TOKENIZER)
    }

    @Bean
    open fun userGroupTextExtractor(): TextExtractor<XdBaseUserGroup, XdBaseUserGroup> = textExtractor(XdBaseUserGroup) {
        prop(XdBaseUserGroup::name)
    }

    @Bean
    open fun permissionTextExtractor(): TextExtractor<XdPermission, XdPermission> = textExtractor(XdPermission) {
        // Keys take the same login tokenizer, so a dotted or hyphenated key also yields each of
        // its parts as a token.
        prop(XdPermission::key, Tokenizer.LOGIN_TOKENIZER)
        prop(XdPermission::name)
        prop(XdPermission::description)
        prop(XdPermission::entityType)
        prop(XdPermission::operationType)
    }

    @Bean
    open fun projectTextExtractor(): TextExtractor<XdProject, XdProject> = textExtractor(XdProject) {
        prop(XdProject::key, Tokenizer.LOGIN_TOKENIZER)
        prop(XdProject::name)
        prop(XdProject::description)
    }

    @Bean
    open fun resourceTextExtractor(): TextExtractor<XdResource, XdResource> = textExtractor(XdResource) {
        prop(XdResource::key, Tokenizer.LOGIN_TOKENIZER)
        prop(XdResource::name)
        prop(XdResource::description)
        // serviceName is read through a receiver lambda on XdResource rather than through a
        // property reference, the same form the project team bean uses for name.
        prop { serviceName }
    }

    @Bean
    open fun roleTextExtractor(): TextExtractor<XdRole, XdRole> = textExtractor(XdRole) {
        prop(XdRole::key, Tokenizer.LOGIN_TOKENIZER)
        prop(XdRole::name)
    }

    @Bean
    open fun serviceTextExtractor(): TextExtractor<XdService, XdService> = textExtractor(XdService) {
        prop(XdService::key, Tokenizer.LOGIN_TOKENIZER)
        prop(XdService::name)
        prop(XdService::description)
    }

    @Bean
    open fun sslKeyStoreTextExtractor(): TextExtractor<XdKeyStore, XdKeyStore> = textExtractor(XdKeyStore) {
        prop(XdKeyStore::name)
    }

    @Bean
    open fun trustedCertificateTextExtractor(): TextExtractor<XdCertificate, XdCertificate> = textExtractor(XdCertificate) {
        prop(XdCertificate::displayName)
    }

    @Bean
    open fun userTextExtractor(): TextExtractor<XdBaseUser, XdBaseUser> = textExtractor(XdBaseUser) {
        prop(XdBaseUser::login, Tokenizer.LOGIN_TOKENIZER)
        prop(XdBaseUser::displayName)
    }

    @Bean
    open fun jabberTextExtractor(): TextExtractor<XdJabberContact, XdBaseUser> = textExtractor(XdJabberContact, XdBaseUser) {
        // The sources lambda lists every jabber contact of an XdBaseUser, and target maps each
        // contact back to its user, matching the type arguments XdJabberContact and XdBaseUser.
        sources = { it.jabberContacts }
        target = { it.user }
        prop(XdJabberContact::jabber, Tokenizer.CONTACT_TOKENIZER)
    }

    @Bean
    open fun emailTextExtractor(): TextExtractor<XdEmailContact, XdBaseUser> = textExtractor(XdEmailContact, XdBaseUser) {
        // As in the jabber bean, sources lists every email contact of the user and target returns
        // the contact's user.
        sources = { it.emailContacts }
        target = { it.user }
        prop(XdEmailContact::email, Tokenizer.CONTACT_TOKENIZER)
    }

    @Bean
    open fun vcsUserNameTextExtractor(): TextExtractor<XdVCSUserName, XdBaseUser> = textExtractor(XdVCSUserName, XdBaseUser) {
        // Only the user name property is listed here, and unlike the jabber and email beans this
        // block sets no sources or target lambda.
        prop(XdVCSUserName::userName, Tokenizer.CONTACT_TOKENIZER)
    }

    @Bean
    open fun projectTeamTextExtractor(): TextExtractor<XdProject, XdProjectTeam> = textExtractor(XdProject, XdProjectTeam) {
        // The project's name is read through a receiver lambda, with XdProjectTeam as the second
        // type argument and no sources or target set.
        prop { name }
    }
}
