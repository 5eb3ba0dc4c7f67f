/*
 * Adapts a stored XdService entity to the Service API by reading each property inside a
 * transaction block. Plain values are read straight from the entity, while collection properties
 * turn entity queries into sequences through the DAOs held by the container. The viewers property
 * merges user groups and project teams into one sequence, and headerVisibleGroups presents that
 * merged sequence as groups. isFull is worked out at most once per instance. License settings are
 * built with a cache bean declared at file level.
 */
package jetbrains.jetpass.dao.dnq.api

import java.util.Calendar

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.UntrustedRedirectURI
import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.Resource
import jetbrains.jetpass.api.security.access.ProjectRoleSource
import jetbrains.jetpass.dao.dnq.api.authority.JetPassAuthorityHolder
import jetbrains.jetpass.dao.dnq.api.authority.JetPassProjectTeam
import jetbrains.jetpass.dao.dnq.api.authority.toTeamGroup
import jetbrains.jetpass.dao.dnq.api.security.JetPassRole
import jetbrains.jetpass.dao.dnq.api.sequence.UnionSequence
import jetbrains.jetpass.dao.dnq.api.settings.JetPassLicenseSettings
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.sequence.impl.ListSequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

import kotlinx.dnq.query.filterIsInstance

import org.joda.time.DateTimeZone
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.license.HubLicenseCache

/**
 * Resolved through the bean delegate by the name "licenseCache" and shared by every JetPassService
 * instance in this file.
 */
private val licenseCache: HubLicenseCache by bean("licenseCache")

class JetPassService(
        xd: XdService, container: JetPassDAOContainer, override val secret: String? = null, val isJustCreated: Boolean = false) : JetPassAuthorityHolder<XdService>(xd, container), Service {

    // Full view for a just created service or one the current user may read
    override val isFull: Boolean by lazy {
        // Evaluated lazily on first access and then kept; when isJustCreated is true, the ||
        // short-circuits and canRead is never called.
        isJustCreated || container.jetPassServiceDAO.security.canRead(xd, true)
    }

    override val key: String
        get() = transaction { xd.key }

    override val applicationName: String?
        get() = transaction { xd.applicationName }

    override val version: String?
        get() = transaction { xd.version }

    override val vendor: String?
        get() = transaction { xd.vendor }

    override val releaseDate: Calendar?
        get() = transaction { xd.releaseDate?.withZone(DateTimeZone.UTC)?.toCalendar() }

    override val homeUrl: String?
        get() = transaction { xd.homeUrl }

    override val userUriPattern: String?
        get() = transaction { xd.userUriPattern }

    override val groupUriPattern: String?
        get() = transaction {  xd.groupUriPattern }

    override val iconUrl: String?
        get() = transaction { xd.iconURI }

    override val resources: Sequence<Resource>
        get() = transaction { xd.resources.toSequence(container.jetPassResourceDAO) }

    override val permissions: Sequence<Permission>
        get() = transaction { xd.permissions.toSequence(container.jetPassPermissionDAO) }

    override val defaultRoles: Sequence<JetPassRole>
        get() = transaction { xd.defaultRoles.toSequence { xdRole -> JetPassRole(xdRole, container) } }

    override val baseUrls: Iterable<String>
        get() = transaction(true, emptyList()) { xd.baseURLs }

    override val redirectUris: Iterable<String>
        get() = transaction(true, emptyList()) { xd.redirectURIs }

    val untrustedRedirectUris: Iterable<UntrustedRedirectURI>
        get() = transaction(true, emptyList()) {
            // Each stored string is wrapped in an anonymous UntrustedRedirectURI whose uri is that
            // string.
            xd.untrustedRedirectURIs.map { stored -> object : UntrustedRedirectURI { override val uri = stored } }
        }

    override val headerVisibleGroups: Sequence<UserGroup>
        get() = transaction(true) {
            // Each project team becomes a team group through toTeamGroup; any other holder is cast
            // to UserGroup as it is.
            ListSequence(viewers.map { authorityHolder ->
                when (authorityHolder) {
                    is JetPassProjectTeam -> authorityHolder.toTeamGroup()
                    else -> authorityHolder as UserGroup
                }
            })
        }

    override val viewers: Iterable<AuthorityHolder>
        get() = transaction(true) {
            // User groups come first in the union, followed by project teams, so that order
            // carries through to headerVisibleGroups.
            UnionSequence(
                    xd.viewers.filterIsInstance(XdBaseUserGroup).toSequence(container.jetPassUserGroupDAO),
                    xd.viewers.filterIsInstance(XdProjectTeam).toSequence(container.jetPassProjectTeamDAO))
        }

    // Mirrors isTrusted, so each read opens its own transaction on the trusted flag.
    override val isVerified: Boolean
        get() = isTrusted

    override val isTrusted: Boolean
        get() = transaction { xd.trusted }

    override val licenseSettings: JetPassLicenseSettings?
        get() = transaction(true, null) { _ -> xd.license?.let { JetPassLicenseSettings(it, container, licenseCache) } }

    override val projectRoleSources: Map<XdProjectRole, List<ProjectRoleSource>>
        get() = emptyMap()

    // Renders as "service:" followed by the entity name, for example "service:Hub".
    override fun toString() = transaction { "service:" + xd.name }
}
