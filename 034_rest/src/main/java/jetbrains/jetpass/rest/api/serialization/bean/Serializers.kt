/*
 * Declares Spring beans, one serializer per hub domain type, each pairing a domain interface with
 * the JSON DTO class that represents it in REST output. Most beans are InheritedJSONSerializer
 * instances whose apply block passes DTO setter references to selectByDefault, ignore or map.
 * Three beans, for AuthHubCredentials, HierarchicalAuthResults and AccessToken, are plain
 * JSONSerializer instances filled only by explicit map, mapVector and mapScalar calls. All
 * configuration runs inside apply when the bean is created, before Spring hands the serializer
 * out, so no later call order is needed. No bean method here calls another.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import com.intellij.hub.auth.oauth2.token.AccessToken

import jetbrains.jetpass.api.Alias
import jetbrains.jetpass.api.HeaderItem
import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.UntrustedRedirectURI
import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.authority.EndUserAgreementConsent
import jetbrains.jetpass.api.authority.Profile
import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.ProjectTeamMember
import jetbrains.jetpass.api.authority.SshPublicKey
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.authority.VCSUserName
import jetbrains.jetpass.api.authority.auth.ApprovedScope
import jetbrains.jetpass.api.authority.auth.PermanentToken
import jetbrains.jetpass.api.authority.auth.RefreshToken
import jetbrains.jetpass.api.authority.auth.TokenInfo
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.login.AuthAttempt
import jetbrains.jetpass.api.authority.login.AuthHubCredentials
import jetbrains.jetpass.api.authority.login.FoundUser
import jetbrains.jetpass.api.authority.login.HierarchicalAuthResults
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.api.authority.module.PasswordStrength
import jetbrains.jetpass.api.authority.profile.Avatar
import jetbrains.jetpass.api.authority.profile.Contact
import jetbrains.jetpass.api.authority.profile.DefaultAvatar
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.api.authority.profile.GRAvatar
import jetbrains.jetpass.api.authority.profile.JabberContact
import jetbrains.jetpass.api.authority.profile.URLAvatar
import jetbrains.jetpass.api.authority.totp.ApplicationPassword
import jetbrains.jetpass.api.authority.totp.TwoFactorAuthentication
import jetbrains.jetpass.api.authority.totp.TwoFactorAuthenticationSecret
import jetbrains.jetpass.api.dashboard.Dashboard
import jetbrains.jetpass.api.dashboard.DashboardPermission
import jetbrains.jetpass.api.dashboard.ProjectTeamDashboardPermission
import jetbrains.jetpass.api.dashboard.UserDashboardPermission
import jetbrains.jetpass.api.dashboard.UserGroupDashboardPermission
import jetbrains.jetpass.api.feature.HubFeature
import jetbrains.jetpass.api.feature.ScopedFeature
import jetbrains.jetpass.api.feature.SystemFeature
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.api.security.Resource
import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.api.security.Team
import jetbrains.jetpass.api.security.access.GroupProjectRoleSource
import jetbrains.jetpass.api.security.access.OwnProjectRoleSource
import jetbrains.jetpass.api.security.access.ProjectRoleSource
import jetbrains.jetpass.api.security.access.SourcedProjectRole
import jetbrains.jetpass.api.security.access.TeamProjectRoleSource
import jetbrains.jetpass.api.ssl.Certificate
import jetbrains.jetpass.api.ssl.CertificateInfo
import jetbrains.jetpass.api.ssl.Fingerprint
import jetbrains.jetpass.api.ssl.KeyStore
import jetbrains.jetpass.api.ssl.KeyStoreData
import jetbrains.jetpass.api.widget.Widget
import jetbrains.jetpass.auth.module.rest.client.api.AuthModuleGroupMapping
import jetbrains.jetpass.auth.module.rest.client.api.ExternalAuthModule
import jetbrains.jetpass.auth.module.rest.client.api.ExternalOAuth2Module
import jetbrains.jetpass.auth.module.rest.client.api.ExternalPasswordAuthModule
import jetbrains.jetpass.auth.module.rest.client.json.AuthModuleGroupMappingJSON
import jetbrains.jetpass.auth.module.rest.client.json.ExternalauthmoduleJSON
import jetbrains.jetpass.auth.module.rest.client.json.Externaloauth2moduleJSON
import jetbrains.jetpass.auth.module.rest.client.json.ExternalpasswordauthmoduleJSON
import jetbrains.jetpass.rest.api.serialization.impl.InheritedJSONSerializer
import jetbrains.jetpass.rest.api.serialization.impl.JSONSerializer
import jetbrains.jetpass.rest.dto.AccessTokenJSON
import jetbrains.jetpass.rest.dto.AliasJSON
import jetbrains.jetpass.rest.dto.ApplicationPasswordJSON
import jetbrains.jetpass.rest.dto.ApprovedScopeJSON
import jetbrains.jetpass.rest.dto.AuthAttemptJSON
import jetbrains.jetpass.rest.dto.AuthFoundUserJSON
import jetbrains.jetpass.rest.dto.AuthResultsJSON
import jetbrains.jetpass.rest.dto.AuthmoduleJSON
import jetbrains.jetpass.rest.dto.AuthorityHolderJSON
import jetbrains.jetpass.rest.dto.AvatarJSON
import jetbrains.jetpass.rest.dto.CertificateInfoJSON
import jetbrains.jetpass.rest.dto.CertificateJSON
import jetbrains.jetpass.rest.dto.ContactJSON
import jetbrains.jetpass.rest.dto.CreateHubDetailsJSON
import jetbrains.jetpass.rest.dto.DashboardJSON
import jetbrains.jetpass.rest.dto.DashboardPermissionJSON
import jetbrains.jetpass.rest.dto.DefaultavatarJSON
import jetbrains.jetpass.rest.dto.DetailsJSON
import jetbrains.jetpass.rest.dto.EmailJSON
import jetbrains.jetpass.rest.dto.EndUserAgreementConsentJSON
import jetbrains.jetpass.rest.dto.FingerprintJSON
import jetbrains.jetpass.rest.dto.GravatarJSON
import jetbrains.jetpass.rest.dto.GroupProjectRoleSourceJSON
import jetbrains.jetpass.rest.dto.HeaderItemJSON
import jetbrains.jetpass.rest.dto.HubFeatureJSON
import jetbrains.jetpass.rest.dto.JabberJSON
import jetbrains.jetpass.rest.dto.KeyStoreDataJSON
import jetbrains.jetpass.rest.dto.KeyStoreJSON
import jetbrains.jetpass.rest.dto.OwnProjectRoleSourceJSON
import jetbrains.jetpass.rest.dto.PasswordStrengthJSON
import jetbrains.jetpass.rest.dto.PermanentTokenJSON
import jetbrains.jetpass.rest.dto.ProfileJSON
import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.jetpass.rest.dto.ProjectRoleJSON
import jetbrains.jetpass.rest.dto.ProjectRoleSourceJSON
import jetbrains.jetpass.rest.dto.ProjectTeamDashboardPermissionJSON
import jetbrains.jetpass.rest.dto.ProjectTeamJSON
import jetbrains.jetpass.rest.dto.ProjectTeamMemberJSON
import jetbrains.jetpass.rest.dto.RefreshTokenJSON
import jetbrains.jetpass.rest.dto.ResourceJSON
import jetbrains.jetpass.rest.dto.RoleJSON
import jetbrains.jetpass.rest.dto.ScopedFeatureJSON
import jetbrains.jetpass.rest.dto.ServiceJSON
import jetbrains.jetpass.rest.dto.SourcedProjectRoleJSON
import jetbrains.jetpass.rest.dto.SshPublicKeyJSON
import jetbrains.jetpass.rest.dto.SystemFeatureJSON
import jetbrains.jetpass.rest.dto.TeamJSON
import jetbrains.jetpass.rest.dto.TeamProjectRoleSourceJSON
import jetbrains.jetpass.rest.dto.TokenInfoJSON
import jetbrains.jetpass.rest.dto.TwoFactorAuthenticationJSON
import jetbrains.jetpass.rest.dto.TwoFactorAuthenticationSecretJSON
import jetbrains.jetpass.rest.dto.UntrustedRedirectURIJSON
import jetbrains.jetpass.rest.dto.UrlavatarJSON
import jetbrains.jetpass.rest.dto.UserDashboardPermissionJSON
import jetbrains.jetpass.rest.dto.UserGroupDashboardPermissionJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.jetpass.rest.dto.UuidJSON
import jetbrains.jetpass.rest.dto.VcsUserNameJSON
import jetbrains.jetpass.rest.dto.WidgetJSON
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.SpringUtils

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class Serializers {
  /**
   * Obtained through the SpringUtils.bean() property delegate rather than constructor injection,
   * so each read of the property goes through the delegate's getValue.
   */
  val hubPrincipalManager: HubPrincipalManager by SpringUtils.bean()

  /**
   * Spring names each bean after its method by default, here avatarSerializer, so renaming a
   * method also renames the bean for any lookup by name. The return type is inferred from the
   * apply expression, which yields the configured serializer itself.
   */
  @Bean
  open fun avatarSerializer() = InheritedJSONSerializer(Avatar::class.java, AvatarJSON::class.java).apply {
    // The base avatar type selects only url. The default, gravatar and URL avatar beans below each
    // repeat the same single setter on their own DTO class, so these four lists are kept in step
    // by hand.
    selectByDefault(AvatarJSON::setUrl)
  }

  @Bean
  open fun defaultavatarSerializer() = InheritedJSONSerializer(DefaultAvatar::class.java, DefaultavatarJSON::class.java).apply {
    selectByDefault(DefaultavatarJSON::setUrl)
  }

  @Bean
  open fun gravatarSerializer() = InheritedJSONSerializer(GRAvatar::class.java, GravatarJSON::class.java).apply {
    selectByDefault(GravatarJSON::setUrl)
  }

  @Bean
  open fun urlavatarSerializer() = InheritedJSONSerializer(URLAvatar::class.java, UrlavatarJSON::class.java).apply {
    selectByDefault(UrlavatarJSON::setUrl)
  }

  @Bean
  open fun contactSerializer() = InheritedJSONSerializer(Contact::class.java, ContactJSON::class.java).apply {
    // Contact selects only verified by default. The email and jabber beans below list verified
    // again next to their own address setter.
    selectByDefault(ContactJSON::setVerified)
  }

  @Bean
  open fun detailsSerializer() = InheritedJSONSerializer(UserDetails::class.java, DetailsJSON::class.java)

  @Bean
  open fun emailSerializer() = InheritedJSONSerializer(EmailContact::class.java, EmailJSON::class.java).apply {
    // Two selectByDefault calls on the same serializer: the address field and the verified flag
    // also listed on the contact base bean.
    selectByDefault(EmailJSON::setEmail)
    selectByDefault(EmailJSON::setVerified)
  }

  @Bean
  open fun jabberSerializer() = InheritedJSONSerializer(JabberContact::class.java, JabberJSON::class.java).apply {
    // This mirrors the email bean, with the jabber address in place of the email address.
    selectByDefault(JabberJSON::setJabber)
    selectByDefault(JabberJSON::setVerified)
  }

  @Bean
  open fun roleSerializer() =
    InheritedJSONSerializer(Role::class.java, RoleJSON::class.java).apply {
      // Key and name together make up the role's default selection; the resource bean below
      // selects the same pair on its own DTO.
      selectByDefault(RoleJSON::setKey)
      selectByDefault(RoleJSON::setName)
    }

  @Bean
  open fun serviceSerializer() =
    InheritedJSONSerializer(Service::class.java, ServiceJSON::class.java).apply {
      // For a service, only the name is in the default selection.
      selectByDefault(ServiceJSON::setName)
    }

  @Bean
  open fun projectSerializer() =
    InheritedJSONSerializer(Project::class.java, ProjectJSON::class.java)

  @Bean
  open fun resourceSerializer() =
    InheritedJSONSerializer(Resource::class.java, ResourceJSON::class.java).apply {
      selectByDefault(ResourceJSON::setKey)
      selectByDefault(ResourceJSON::setName)
    }

  @Bean
  open fun projectRoleSerializer() =
    InheritedJSONSerializer(ProjectRole::class.java, ProjectRoleJSON::class.java).apply {
      // A project role selects its role, project and team references by default, so each of those
      // references is part of the default output of a project role.
      selectByDefault(ProjectRoleJSON::setRole)
      selectByDefault(ProjectRoleJSON::setProject)
      selectByDefault(ProjectRoleJSON::setTeam)
    }

  @Bean
  open fun sourcedProjectRoleSerializer() =
    InheritedJSONSerializer(SourcedProjectRole::class.java, SourcedProjectRoleJSON::class.java).apply {
      // The sourced variant repeats all three project role defaults and adds sources. A change to
      // the project role list has to be copied here by hand to keep the two in line.
      selectByDefault(SourcedProjectRoleJSON::setRole)
      selectByDefault(SourcedProjectRoleJSON::setProject)
      selectByDefault(SourcedProjectRoleJSON::setTeam)
      selectByDefault(SourcedProjectRoleJSON::setSources)
    }

  @Bean
  open fun projectRoleSourceSerializer() = InheritedJSONSerializer(ProjectRoleSource::class.java, ProjectRoleSourceJSON::class.java)

  @Bean
  open fun ownProjectRoleSourceSerializer() = InheritedJSONSerializer(OwnProjectRoleSource::class.java, OwnProjectRoleSourceJSON::class.java)

  @Bean
  open fun groupProjectRoleSourceSerializer() = InheritedJSONSerializer(GroupProjectRoleSource::class.java, GroupProjectRoleSourceJSON::class.java).apply {
    selectByDefault(GroupProjectRoleSourceJSON::setGroup)
  }

  @Bean
  open fun teamProjectRoleSourceSerializer() = InheritedJSONSerializer(TeamProjectRoleSource::class.java, TeamProjectRoleSourceJSON::class.java).apply {
    selectByDefault(TeamProjectRoleSourceJSON::setTeam)
  }

  @Bean
  open fun userSerializer() = InheritedJSONSerializer(User::class.java, UserJSON::class.java).apply {
    // Login is the only default field selected for a user.
    selectByDefault(UserJSON::setLogin)
  }

  @Bean
  open fun endUserAgreementConsentSerializer() = InheritedJSONSerializer(EndUserAgreementConsent::class.java, EndUserAgreementConsentJSON::class.java).apply {
    // The consent's default selection covers its accepted flag, both version parts, both
    // timestamps and the user reference, making it the longest default list in this class.
    selectByDefault(EndUserAgreementConsentJSON::setAccepted)
    selectByDefault(EndUserAgreementConsentJSON::setMajorVersion)
    selectByDefault(EndUserAgreementConsentJSON::setMinorVersion)
    selectByDefault(EndUserAgreementConsentJSON::setTime)
    selectByDefault(EndUserAgreementConsentJSON::setRevocationTime)
    selectByDefault(EndUserAgreementConsentJSON::setUser)
  }

  @Bean
  open fun twoFactorAuthenticationSecretSerializer() =
    InheritedJSONSerializer(TwoFactorAuthenticationSecret::class.java, TwoFactorAuthenticationSecretJSON::class.java)

  @Bean
  open fun twoFactorAuthenticationSerializer() =
    InheritedJSONSerializer(TwoFactorAuthentication::class.java, TwoFactorAuthenticationJSON::class.java)

  @Bean
  open fun userGroupSerializer() = InheritedJSONSerializer(UserGroup::class.java, UserGroupJSON::class.java).apply {
    // The group's users and own users are passed to ignore. These are the only UserGroupJSON
    // setters configured, so no group field is added to the default selection here.
    ignore(UserGroupJSON::setUsers)
    ignore(UserGroupJSON::setOwnUsers)
  }

  @Bean
  open fun projectTeamSerializer() =
    InheritedJSONSerializer(ProjectTeam::class.java, ProjectTeamJSON::class.java)

  @Bean
  open fun projectTeamMemberSerializer() =
    InheritedJSONSerializer(ProjectTeamMember::class.java, ProjectTeamMemberJSON::class.java)

  @Bean
  open fun authmoduleSerializer() =
    InheritedJSONSerializer(AuthModule::class.java, AuthmoduleJSON::class.java)

  @Bean
  open fun externalauthmoduleSerializer() =
    InheritedJSONSerializer(ExternalAuthModule::class.java, ExternalauthmoduleJSON::class.java)

  @Bean
  open fun externalpasswordauthmoduleSerializer() =
    InheritedJSONSerializer(ExternalPasswordAuthModule::class.java, ExternalpasswordauthmoduleJSON::class.java)

  @Bean
  open fun authModuleGroupMappingSerializer() =
    InheritedJSONSerializer(AuthModuleGroupMapping::class.java, AuthModuleGroupMappingJSON::class.java).apply {
      // A group mapping selects both sides of the mapping by default: the hub group and the
      // external group name.
      selectByDefault(AuthModuleGroupMappingJSON::setGroup)
      selectByDefault(AuthModuleGroupMappingJSON::setExternalGroupName)
    }

  @Bean
  open fun passwordStrengthSerializer() =
    InheritedJSONSerializer(PasswordStrength::class.java, PasswordStrengthJSON::class.java)

  @Bean
  open fun profileSerializer() = InheritedJSONSerializer(Profile::class.java, ProfileJSON::class.java).apply {
    // Avatar, email and jabber each have their own serializer bean above, and here they are all
    // selected by default on a profile together with the locale.
    selectByDefault(ProfileJSON::setAvatar)
    selectByDefault(ProfileJSON::setEmail)
    selectByDefault(ProfileJSON::setJabber)
    selectByDefault(ProfileJSON::setLocale)
  }

  @Bean
  open fun vcsUserNameSerializer() = InheritedJSONSerializer(VCSUserName::class.java, VcsUserNameJSON::class.java).apply {
    // The VCS user name selects only its name.
    selectByDefault(VcsUserNameJSON::setName)
  }

  @Bean
  open fun externaloauth2moduleSerializer() = InheritedJSONSerializer(ExternalOAuth2Module::class.java, Externaloauth2moduleJSON::class.java)

  @Bean
  open fun certificateInfoSerializer() = InheritedJSONSerializer(CertificateInfo::class.java, CertificateInfoJSON::class.java).apply {
    // Certificate info selects its subject. The certificate bean below selects that info object,
    // so a certificate's default output reaches the subject only through the info bean.
    selectByDefault(CertificateInfoJSON::setSubject)
  }

  @Bean
  open fun certificateSerializer() = InheritedJSONSerializer(Certificate::class.java, CertificateJSON::class.java).apply {
    selectByDefault(CertificateJSON::setInfo)
  }

  @Bean
  open fun keyStoreSerializer() = InheritedJSONSerializer(KeyStore::class.java, KeyStoreJSON::class.java)

  @Bean
  open fun keyStoreDataSerializer() = InheritedJSONSerializer(KeyStoreData::class.java, KeyStoreDataJSON::class.java)

  /**
   * A key is selected by its fingerprint.
   */
  @Bean
  open fun sshPublicKeySerializer() =
    InheritedJSONSerializer(SshPublicKey::class.java, SshPublicKeyJSON::class.java).apply {
      selectByDefault(SshPublicKeyJSON::setFingerPrint)
    }

  @Bean
  open fun headerItemSerializer() = InheritedJSONSerializer(HeaderItem::class.java, HeaderItemJSON::class.java)

  @Bean
  open fun teamSerializer() = InheritedJSONSerializer(Team::class.java, TeamJSON::class.java).apply {
    // The totals of groups and users are read through Team's plain getters.
    map(TeamJSON::setGroupsTotal, mapping = TeamGroupsTotalGetter)
    // Each total is attached with its own map call and named mapping object. Another derived count
    // would need a further map call and mapping object of its own.
    map(TeamJSON::setUsersTotal, mapping = TeamUsersTotalGetter)
  }

  @Bean
  open fun uuidSerializer() = InheritedJSONSerializer(IdItem::class.java, UuidJSON::class.java)

  @Bean
  open fun authorityHolderSerializer() = InheritedJSONSerializer(AuthorityHolder::class.java, AuthorityHolderJSON::class.java)

  @Bean
  open fun fingerprintSerializer() = InheritedJSONSerializer(Fingerprint::class.java, FingerprintJSON::class.java).apply {
    // A fingerprint selects both its type and its value by default.
    selectByDefault(FingerprintJSON::setType)
    selectByDefault(FingerprintJSON::setValue)
  }

  @Bean
  open fun aliasSerializer() = InheritedJSONSerializer(Alias::class.java, AliasJSON::class.java).apply {
    // An alias selects only its name.
    selectByDefault(AliasJSON::setName)
  }

  @Bean
  open fun untrustedRedirectURISerializer() = InheritedJSONSerializer(UntrustedRedirectURI::class.java, UntrustedRedirectURIJSON::class.java).apply {
    // An untrusted redirect URI selects only the URI itself.
    selectByDefault(UntrustedRedirectURIJSON::setUri)
  }

  @Bean
  open fun dashboardSerializer() = InheritedJSONSerializer(Dashboard::class.java, DashboardJSON::class.java).apply {
    // The dashboard's access is sent as its permission.
    map(DashboardJSON::setPermission, mapping = DashboardAccessGetter)
  }

  @Bean
  open fun dashboardPermissionSerializer() = InheritedJSONSerializer(DashboardPermission::class.java, DashboardPermissionJSON::class.java)

  @Bean
  open fun userDashboardPermissionSerializer() = InheritedJSONSerializer(UserDashboardPermission::class.java, UserDashboardPermissionJSON::class.java)

  @Bean
  open fun userGroupDashboardPermissionSerializer() = InheritedJSONSerializer(UserGroupDashboardPermission::class.java, UserGroupDashboardPermissionJSON::class.java)

  @Bean
  open fun projectTeamDashboardPermissionSerializer() = InheritedJSONSerializer(ProjectTeamDashboardPermission::class.java, ProjectTeamDashboardPermissionJSON::class.java)

  @Bean
  open fun authAttemptSerializer() = InheritedJSONSerializer(AuthAttempt::class.java, AuthAttemptJSON::class.java)

  @Bean
  open fun createHubDetailsSerializer() = JSONSerializer(AuthHubCredentials::class.java, CreateHubDetailsJSON::class.java).apply {
    // A hub account may be made when the credentials carry no error; the error is sent as its id.
    map(CreateHubDetailsJSON::setAllowed, mapping = CreateHubDetailsNoErrorCheck)
    map(CreateHubDetailsJSON::setErrorId, mapping = CreateHubDetailsErrorGetter)
  }

  /**
   * HierarchicalAuthResults holds no child results: the users found, the attempts that found none
   * and the hub account to make are all it has. The vector and scalar mappings are spelled out
   * because this is a plain JSONSerializer.
   */
  @Bean
  open fun authResultsSerializer() = JSONSerializer(HierarchicalAuthResults::class.java, AuthResultsJSON::class.java).apply {
    // mapVector is used for the collection properties, each element written by its own
    // serializer. An empty collection just has no elements to map.
    mapVector(AuthResultsJSON::setFoundUsers, mapping = AuthResultsFoundUsers)
    // No-user attempts go through the same mapVector path as found users, each with its own
    // mapping object.
    mapVector(AuthResultsJSON::setNoUserAttempts, mapping = AuthResultsNoUserAttemptsGetter)
    // The hashed core credentials are a single value, so they go through mapScalar, whose mapping
    // takes only the source.
    mapScalar(AuthResultsJSON::setCreateHubDetails, mapping = AuthResultsHashedCoreCredentialsGetter)
  }

  @Bean
  open fun authFoundUserSerializer() = InheritedJSONSerializer(FoundUser::class.java, AuthFoundUserJSON::class.java)

  @Bean
  open fun approvedScopeSerializer() = InheritedJSONSerializer(ApprovedScope::class.java, ApprovedScopeJSON::class.java)

  @Bean
  open fun refreshTokenSerializer() = InheritedJSONSerializer(RefreshToken::class.java, RefreshTokenJSON::class.java)

  @Bean
  open fun permanentTokenSerializer() = InheritedJSONSerializer(PermanentToken::class.java, PermanentTokenJSON::class.java)

  @Bean
  open fun accessTokenSerializer() = JSONSerializer(AccessToken::class.java, AccessTokenJSON::class.java).apply {
    map(AccessTokenJSON::setAccess_token, mapping = AccessTokenEncode)
    // token_type comes from its own mapping object, separate from the encoded access token value
    // mapped just above.
    map(AccessTokenJSON::setToken_type, mapping = AccessTokenType)
    // expires_in is the token's lifetime in seconds, with no conversion to a timestamp.
    map(AccessTokenJSON::setExpires_in, mapping = AccessTokenTtlSeconds)
    // refresh_token is filled by a separate mapping object, AccessTokenRefreshTokenId, rather than
    // through the refresh token bean above.
    map(AccessTokenJSON::setRefresh_token, mapping = AccessTokenRefreshTokenId)
    // scope is written through AccessTokenScopeText, its own mapping object.
    map(AccessTokenJSON::setScope, mapping = AccessTokenScopeText)
    // The ID token is sent beside the access token when the token's data holds one.
    map(AccessTokenJSON::setId_token, mapping = AccessTokenIdToken)
  }

  @Bean
  open fun applicationPasswordSerializer() = InheritedJSONSerializer(ApplicationPassword::class.java, ApplicationPasswordJSON::class.java)

  @Bean
  open fun tokenInfoSerializer() = InheritedJSONSerializer(TokenInfo::class.java, TokenInfoJSON::class.java)

  @Bean
  open fun widgetSerializer() = InheritedJSONSerializer(Widget::class.java, WidgetJSON::class.java)

  @Bean
  open fun hubFeatureSerializer() = InheritedJSONSerializer(HubFeature::class.java, HubFeatureJSON::class.java)

  @Bean
  open fun systemFeatureSerializer() = InheritedJSONSerializer(SystemFeature::class.java, SystemFeatureJSON::class.java)

  @Bean
  open fun scopedFeatureSerializer() = InheritedJSONSerializer(ScopedFeature::class.java, ScopedFeatureJSON::class.java)
}
