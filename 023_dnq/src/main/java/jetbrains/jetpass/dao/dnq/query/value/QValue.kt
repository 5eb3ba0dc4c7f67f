/*
 * Gathers, in one singleton, the value patterns that query fields use to describe and suggest
 * their values, arranged by the entity they belong to. Most entries bind a property reference of a
 * persistent entity class to a placeholder shown in query syntax and a group label, through the
 * pattern extension. Some also pass a suggestion config or a query that supplies option entities.
 * The other entries reuse pattern values declared at package level, and const builds fixed
 * patterns on demand. As a Kotlin object, all properties are computed once, in declaration order,
 * on first access.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.gap.filter.query.context.execute.ConstValuePattern
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore
import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdVCSUserName
import jetbrains.jetpass.userManagement.persistence.dnq.XdWidget
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalAuthModule

/**
 * Each property is a val computed once, so every query field that refers to the same entry shares
 * one pattern instance.
 */
object QValue {
    //Audit
    val auditEventType = auditEventTypeQueryFieldValuePattern

    //Core
    val entityType = entityTypeQueryFieldValuePattern

    //AuthModule
    val authModule = authModuleQueryFieldValuePattern
    /**
     * Like most entries below, passes only a placeholder and a group, so suggestion and option
     * behaviour fall to the pattern function's defaults.
     */
    val authModuleName = XdAuthModule::name.pattern(
            placeholder = "{authModuleName}",
            group = "Auth Module Names"
    )
    val authModuleType = authModuleTypeQueryFieldValuePattern
    /**
     * Reads serverUrl from XdExternalAuthModule rather than XdAuthModule; the placeholder
     * capitalises URL, unlike the property name.
     */
    val authModuleServerUrl = XdExternalAuthModule::serverUrl.pattern(
            placeholder = "{authModuleServerURL}",
            group = "Auth Module Server URL"
    )

    //Certificate
    val certificateName = XdCertificate::name.pattern(
            placeholder = "{certificateName}",
            group = "Trusted Certificate Names"
    )

    //KeyStore
    val keyStoreName = XdKeyStore::name.pattern(
            placeholder = "{keyStoreName}",
            group = "SSL Key Store Names"
    )

    //Group
    val group = groupQueryFieldValuePattern
    val groupName = XdBaseUserGroup::name.pattern(
            placeholder = "{groupName}",
            group = "Group Names"
    )

    //Permission
    val permission = permissionQueryFieldValuePattern
    val permissionEntityType = XdPermission::entityType.pattern(
            placeholder = "{permissionEntityType}",
            group = "Entity Types"
    )
    /**
     * The only permission entry with an initSuggest, so permission keys get their own suggestion
     * setup while the other three use the defaults.
     */
    val permissionKey = XdPermission::key.pattern(
            placeholder = "{permissionKey}",
            group = "Permission Keys",
            initSuggest = QValuePermissionKeySuggest
    )
    val permissionName = XdPermission::name.pattern(
            placeholder = "{permissionName}",
            group = "Permission Names"
    )
    val permissionOperation = XdPermission::operation.pattern(
            placeholder = "{permissionOperation}",
            group = "Permission Operations"
    )

    //Project
    val project = projectQueryFieldValuePattern
    val projectKey = XdProject::key.pattern(
            placeholder = "{projectKey}",
            group = "Project Keys"
    )
    val projectName = XdProject::name.pattern(
            placeholder = "{projectName}",
            group = "Project Names"
    )

    //Resource
    val resource = resourceQueryFieldValuePattern
    val resourceKey = XdResource::key.pattern(
            placeholder = "{resourceKey}",
            group = "Resource Keys"
    )
    val resourceName = XdResource::name.pattern(
            placeholder = "{resourceName}",
            group = "Resource Names"
    )
    val resourceType = XdResource::type.pattern(
            placeholder = "{resourceType}",
            group = "Resource Types"
    )

    //Role
    val role = roleQueryFieldValuePattern
    val roleKey = XdRole::key.pattern(
            placeholder = "{roleKey}",
            group = "Role Keys"
    )
    val roleName = XdRole::name.pattern(
            placeholder = "{roleName}",
            group = "Role Names"
    )

    //Service
    val service = serviceQueryFieldValuePattern
    /**
     * The four service patterns each read a different XdService property and carry a separate
     * group label.
     */
    val serviceApplicationName = XdService::applicationName.pattern(
            placeholder = "{serviceApplicationName}",
            group = "Application Names"
    )
    val serviceName = XdService::name.pattern(
            placeholder = "{serviceName}",
            group = "Service Names"
    )
    val serviceVendor = XdService::vendor.pattern(
            placeholder = "{serviceVendor}",
            group = "Service Vendors"
    )
    val serviceVersion = XdService::version.pattern(
            placeholder = "{serviceVersion}",
            group = "Service Versions"
    )

    //Team
    val team = teamQueryFiledValuePattern

    //User
    val user = userQueryFieldValuePattern
    /**
     * userLogin, userName, vcsUserName and jabber each pass their own initSuggest, so the
     * user-related values do not rely on default suggestions.
     */
    val userLogin = XdBaseUser::login.pattern(
            placeholder = "{userLogin}",
            group = "Logins",
            initSuggest = UserLoginSuggestConfig
    )
    val userName = XdBaseUser::name.pattern(
            placeholder = "{userName}",
            group = "Names",
            initSuggest = userNameSuggest
    )
    /**
     * Reads login from XdLoginUserDetails instead of XdBaseUser and is grouped as "Built-in
     * Logins", which keeps it apart from userLogin even though both describe logins.
     */
    val userCoreLogin = XdLoginUserDetails::login.pattern(
            placeholder = "{userCoreLogin}",
            group = "Built-in Logins",
            initSuggest = QValueLoginPattern
    )
    val vcsUserName = XdVCSUserName::name.pattern(
            placeholder = "{vcsUserName}",
            group = "VCS User Names",
            initSuggest = vcsUserNameSuggest
    )
    /**
     * authEmail and profileEmail target the same property with the same placeholder "{email}" and
     * group "Emails". They differ only in getOptionEntities and initSuggest, so choosing between
     * them changes which email entities are offered and how suggestions start, not how the value
     * reads in a query.
     */
    val authEmail = XdEmailContact::email.pattern(
            placeholder = "{email}",
            group = "Emails",
            getOptionEntities = QValueAuthEmailQuery,
            initSuggest = QValueAuthEmailSuggest
    )
    val profileEmail = XdEmailContact::email.pattern(
            placeholder = "{email}",
            group = "Emails",
            getOptionEntities = ProfileEmailsQuery,
            initSuggest = ProfileEmailFilterConfig
    )
    val jabber = XdJabberContact::jabber.pattern(
            placeholder = "{jabber}",
            group = "Jabber",
            initSuggest = QValueJabberSuggest
    )

    //Widget
    val widgetKey = XdWidget::key.pattern(
            placeholder = "{widgetKey}",
            group = "Widget Keys"
    )

    //Common
    val dateTime = dateTimeQueryFieldValuePattern
    /**
     * Like dateTime above, number and value are not built from an entity property in this object.
     */
    val number = numberQueryFieldValuePattern
    val value = valueQueryFieldValuePattern


    /**
     * Builds a new ConstValuePattern on every call instead of caching one, so two calls with equal
     * arguments give distinct instances. Both strings are passed through unchanged.
     */
    fun const(placeholder: String, description: String) = ConstValuePattern(placeholder, description)

}
