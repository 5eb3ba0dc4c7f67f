/*
 * Exposes users over REST under /users by backing a MutableDAOResource with the user DAO taken
 * from `api.userDAO`. Top-level routes handle inviting, merging, the guest user and end user
 * agreement consent. Per-user routes go through UserDAOEntitySubresource, which
 * createEntitySubResource builds around a lazy `resolve` lambda for the user. Each subresource
 * lists link collections, and each link pairs a path name with a LinkDAO that reads a user's
 * children, keys them, and adds or removes them through the DAO. Operations run inside `daoAction`
 * or `restDAOAction`, and the `restDAOAction` form turns the returned entity into the JSON
 * response.
 */
package jetbrains.jetpass.rest.api

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.BadRequestException
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response

import jetbrains.jetpass.api.authority.SshPublicKey
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.authority.auth.ApprovedScope
import jetbrains.jetpass.api.authority.auth.PermanentToken
import jetbrains.jetpass.api.authority.auth.RefreshToken
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.totp.ApplicationPassword
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.api.security.access.SourcedProjectRole
import jetbrains.jetpass.api.settings.LicenseSettings
import jetbrains.jetpass.dao.api.authority.UserDAO
import jetbrains.jetpass.dao.dnq.api.authority.JetPassSshPublicKey
import jetbrains.jetpass.dao.dnq.api.authority.JetPassUserDAO
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.resource.DAOResource
import jetbrains.jetpass.rest.api.resource.LinkDAO
import jetbrains.jetpass.rest.api.resource.MutableDAOResource
import jetbrains.jetpass.rest.api.resource.daoAction
import jetbrains.jetpass.rest.api.resource.restDAOAction
import jetbrains.jetpass.rest.common.checkExists
import jetbrains.jetpass.rest.common.doc.RestDoc
import jetbrains.jetpass.rest.dto.ApplicationPasswordJSON
import jetbrains.jetpass.rest.dto.ApprovedScopeJSON
import jetbrains.jetpass.rest.dto.Confirm2FAJSON
import jetbrains.jetpass.rest.dto.DetailsJSON
import jetbrains.jetpass.rest.dto.EndUserAgreementConsentJSON
import jetbrains.jetpass.rest.dto.LicenseJSON
import jetbrains.jetpass.rest.dto.PermanentTokenJSON
import jetbrains.jetpass.rest.dto.ProfileJSON
import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.jetpass.rest.dto.ProjectRoleJSON
import jetbrains.jetpass.rest.dto.RefreshTokenJSON
import jetbrains.jetpass.rest.dto.Setup2FAJSON
import jetbrains.jetpass.rest.dto.SourcedProjectRoleJSON
import jetbrains.jetpass.rest.dto.SshPublicKeyJSON
import jetbrains.jetpass.rest.dto.TwoFactorAuthenticationSecretJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.jetpass.rest.dto.UserJSON

@Path("/users")
@OAuth
class UserDAOResource: MutableDAOResource<User, UserJSON, UserDAO>() {
    /**
     * Narrows the inherited `dao` to JetPassUserDAO. It is a getter, so it reads `api.userDAO` on
     * every access instead of holding a copy.
     */
    override val dao: JetPassUserDAO
        get() = api.userDAO

    /**
     * `emails` collects every repeated `email` query parameter, so one request can name several
     * addresses, while `group` and `baseUrl` may be left out. All of the work lives in
     * InviteUsers, and `daoAction` runs it.
     */
    @POST
    @Path("/invite")
    @Produces("application/json;charset=UTF-8")
    fun invite(
        @Context request: HttpServletRequest,
        @QueryParam("email") emails: List<String>,
        @QueryParam("group") groupID: String?,
        @QueryParam("baseUrl") baseUrl: String?
    ): List<UserJSON?> =
        daoAction(InviteUsers(this, request, emails, baseUrl, groupID))

    /**
     * With no HTTP method annotation, JAX-RS treats this as a subresource locator and sends the
     * rest of the path to the returned subresource. The "me" key is ignored by
     * createEntitySubResource, and the user comes from `CurrentUser()` only when the lambda is
     * called.
     */
    @Path("/me")
    fun me(@Context request: HttpServletRequest): UserDAOEntitySubresource =
        createEntitySubResource("me") { CurrentUser() }

    /**
     * `dao.guest` passes through `checkExists` before `restDAOAction` turns the entity into the
     * UserJSON response.
     */
    @GET
    @Path("/guest")
    @Produces("application/json;charset=UTF-8")
    fun getGuest(@Context request: HttpServletRequest): UserJSON =
        restDAOAction(request) { dao.guest.checkExists() }

    @POST
    @Path("/merge")
    @Produces("application/json;charset=UTF-8")
    fun merge(
        @Context request: HttpServletRequest,
        @QueryParam("login") login: String?,
        @QueryParam("name") name: String?,
        @QueryParam("email") email: String?,
        @QueryParam("jabber") jabber: String?,
        @QueryParam("banned") banned: Boolean?,
        @QueryParam("twoFactorAuthentication") twoFactorAuthentication: Boolean?,
        requestBody: Array<UserJSON>
    ): UserJSON =
        restDAOAction(request) {
            // The nullable query values go to `dao.merge` in the same order they are declared.
            // `asIterable` wraps the request array as an Iterable view without copying it.
            dao.merge(requestBody.asIterable(), login, name, email, jabber, banned, twoFactorAuthentication)
        }

    /**
     * Marks that user has accepted the terms of end user agreement
     */
    @POST
    @Path("/endUserAgreementConsent")
    @OAuth(ignoreEUConsent = true)
    @Produces("application/json;charset=UTF-8")
    fun acceptEndUserAgreement(
        @Context request: HttpServletRequest,
        requestBody: EndUserAgreementConsentJSON?
    ): EndUserAgreementConsentJSON {
        // `ignoreEUConsent = true` on this POST, and on the DELETE below, overrides the
        // class-level `@OAuth` setting for these two routes.
        return restDAOAction(request) { dao.acceptEndUserAgreement() }
    }

    /**
     * Revokes the user's consent to the end user agreement
     */
    @DELETE
    @Path("/endUserAgreementConsent")
    @OAuth(ignoreEUConsent = true)
    @Produces("application/json;charset=UTF-8")
    fun revokeEndUserAgreementConsent(): Response {
        // The value returned by the DAO call is thrown away and a bare 200 is sent. Because
        // `daoAction` runs first, an exception from the DAO propagates instead of the OK.
        daoAction { dao.revokeEndUserAgreementConsent() }.let { return Response.ok().build() }
    }

    /**
     * `key` is not used, so every entity path yields the same subresource type. The user is
     * resolved only when `resolve` is invoked.
     */
    override fun createEntitySubResource(key: String, resolve: () -> User): UserDAOEntitySubresource =
        UserDAOEntitySubresource(resolve)

    /**
     * An inner class, so it can reach the outer resource's `dao`, both through
     * `this@UserDAOResource` and through its `resource` property.
     */
    @OAuth
    inner class UserDAOEntitySubresource(resolve: () -> User) : MutableDAOEntitySubresource(resolve) {
        /** The resource this entity belongs to. */
        val resource: UserDAOResource
            get() = this@UserDAOResource

        // Each entry names a link collection. Anonymous objects reach the DAO through
        // `this@UserDAOResource`, while the named inner classes receive this subresource and go
        // through `subresource.resource`. The list is built once for each subresource instance.
        override val links = listOf(
            object : LinkDAOSubresource<UserDetails, DetailsJSON>("UserDetail") {
                // User details are keyed by `id`. Adding and removing pass the user's id, and
                // removal also passes the detail's id rather than the object.
                override val linkDAO = object : LinkDAO<User, UserDetails, DetailsJSON>() {
                    override fun User.getChildren(request: HttpServletRequest) = details
                    override fun UserDetails.getChildKey() = id
                    override fun User.addChild(child: UserDetails, request: HttpServletRequest) =
                        this@UserDAOResource.dao.addUserDetails(id, child)

                    override fun User.removeChild(child: UserDetails, request: HttpServletRequest) =
                        this@UserDAOResource.dao.removeUserDetails(id, child.id)
                }
            },
            UserDAOResourceUserDAOEntitySubresourceLinks2(this, "ProjectRole"),
            UserDAOResourceUserDAOEntitySubresourceLinks3(this, "TransitiveProjectRole"),
            UserDAOResourceUserDAOEntitySubresourceLinks4(this, "SourcedProjectRole"),
            UserDAOEntitySubresourceLinks5(this, "Group"),
            UserDAOEntitySubresourceLinks6(this, "TransitiveGroup"),
            UserDAOEntitySubresourceLinks7(this, "SshPublicKey"),
            UserDAOEntitySubresourceLinks8(this, "License"),
            UserDAOEntitySubresourceLinks9(this, "RefreshToken"),
            object : LinkDAOSubresource<PermanentToken, PermanentTokenJSON>("PermanentToken") {
                // Unlike the user details link, permanent token add and remove hand the DAO the
                // User object and the token object instead of their ids.
                override val linkDAO = object : LinkDAO<User, PermanentToken, PermanentTokenJSON>() {
                    override fun User.getChildren(request: HttpServletRequest) = permanentTokens
                    override fun PermanentToken.getChildKey() = id
                    override fun User.addChild(child: PermanentToken, request: HttpServletRequest) =
                        this@UserDAOResource.dao.addPermanentToken(this, child)

                    override fun User.removeChild(child: PermanentToken, request: HttpServletRequest) =
                        this@UserDAOResource.dao.removePermanentToken(this, child)
                }
            },
            UserDAOResourceUserDAOEntitySubresourceLinks11(this, "ApplicationPassword"),
            UserDAOResourceUserDAOEntitySubresourceLinks12(this, "ApprovedScope"),
            UserDAOResourceUserDAOEntitySubresourceLinks13(this, "FavoriteProject")
        )

        // Overridden only to carry `ignoreEUConsent = true`. The base implementation does all of
        // the work.
        @OAuth(ignoreEUConsent = true)
        override fun getOne(request: HttpServletRequest): Response {
            return super.getOne(request)
        }

        @POST
        @Path("/verifyContact")
        @Produces("application/json;charset=UTF-8")
        fun verifyContact(@Context request: HttpServletRequest, body: ProfileJSON): ProfileJSON {
            // `restDAOAction` runs UserDAOEntitySubresourceVerifyContact with the posted profile
            // and converts its result to ProfileJSON.
            return restDAOAction(request, UserDAOEntitySubresourceVerifyContact(this, body))
        }

        @POST
        @Path("/removeLocale")
        @Produces("application/json;charset=UTF-8")
        fun removeLocale(@Context request: HttpServletRequest) {
            // Returns Unit, so the response has no body. Failures come only from the action
            // throwing.
            daoAction(UserDAOEntitySubresourceRemoveLocale(this))
        }

        // The Content-Disposition header asks for a download named personal-data.csv for both
        // declared media types. The user is resolved inside `daoAction`, so resolution errors are
        // handled the same way as DAO errors.
        @RestDoc(operationName = "Personal Data")
        @GET
        @Path("/data")
        @OAuth(ignoreEUConsent = true)
        @Produces("text/csv", "application/json;charset=UTF-8")
        fun getPersonalData(): Response {
            return daoAction {
                Response.ok(dao.getPersonalData(resolveEntity()))
                    .header("Content-Disposition", "attachment; filename=\"personal-data.csv\"").build()
            }
        }

        @POST
        @Path("/data/erase")
        @Produces("application/json;charset=UTF-8")
        fun erasePersonalData(@Context request: HttpServletRequest): UserJSON {
            return restDAOAction(request) {
                // The user's data is erased through the DAO, and the resulting user is returned as
                // UserJSON.
                dao.erasePersonalData(resolveEntity())
            }
        }

        // The path has no leading slash, which JAX-RS treats the same as
        // "/twoFactorAuthentication". The action returns the new secret as
        // TwoFactorAuthenticationSecretJSON.
        @POST
        @Path("twoFactorAuthentication")
        @Produces("application/json;charset=UTF-8")
        fun setup2FA(@Context request: HttpServletRequest, body: Setup2FAJSON): TwoFactorAuthenticationSecretJSON {
            return restDAOAction(request,
                                 UserDAOEntitySubresourceSetup2FA(this, body))
        }

        @POST
        @Path("twoFactorAuthentication/confirm")
        @Produces("application/json;charset=UTF-8")
        fun confirm2FA(@Context request: HttpServletRequest, body: Confirm2FAJSON): Boolean {
            // The null check runs before `daoAction`, so a body without `code` is rejected with
            // 400 and the DAO is never touched.
            val code = body.code ?: throw BadRequestException("Integer parameter 'code' is expected")
            // The result is `true` only when `confirm2FA` returns normally; if it throws, the
            // exception propagates and no `false` is ever sent.
            return daoAction {
                dao.confirm2FA(resolveEntity(), code)
                true
            }
        }

        // Covers the user's direct project roles, keyed by role id. Adding returns the role
        // produced by `dao.addRole`, not the posted one.
        internal inner class UserDAOResourceUserDAOEntitySubresourceLinks2(private val subresource: UserDAOEntitySubresource, superCallParam: String) : LinkDAOSubresource<ProjectRole, ProjectRoleJSON>(superCallParam) {
            override val linkDAO: LinkDAO<User, ProjectRole, ProjectRoleJSON> = object : LinkDAO<User, ProjectRole, ProjectRoleJSON>() {
                override fun User.getChildren(request: HttpServletRequest) = projectRoles

                override fun ProjectRole.getChildKey() = id

                override fun User.addChild(child: ProjectRole, request: HttpServletRequest): ProjectRole = subresource.resource.dao.addRole(this.id, child)

                override fun User.removeChild(child: ProjectRole, request: HttpServletRequest) = subresource.resource.dao.removeRole(this.id, child.id)
            }
        }

        // Covers transitive project roles. Its LinkDAO is created once, when the link is built.
        internal inner class UserDAOResourceUserDAOEntitySubresourceLinks3(private val subresource: UserDAOEntitySubresource, superCallParam: String) : LinkDAOSubresource<ProjectRole, ProjectRoleJSON>(superCallParam) {
            override val linkDAO = UserDAOResourceUserDAOEntitySubresourceLinks3LinkDAO()
        }

        // Covers sourced project roles, with the LinkDAO likewise created once per link instance.
        internal inner class UserDAOResourceUserDAOEntitySubresourceLinks4(private val subresource: UserDAOEntitySubresource, superCallParam: String) : LinkDAOSubresource<SourcedProjectRole, SourcedProjectRoleJSON>(superCallParam) {
            override val linkDAO = UserDAOResourceUserDAOEntitySubresourceLinks4LinkDAO()
        }

        // Group membership is changed through `api.userGroupDAO` instead of the user DAO. The
        // getter builds a new LinkDAO object on each access.
        inner class UserDAOEntitySubresourceLinks5(private val subresource: UserDAOEntitySubresource, path: String) : LinkDAOSubresource<UserGroup, UserGroupJSON>(path) {

            override val linkDAO: LinkDAO<User, UserGroup, UserGroupJSON> get() {
                return object : LinkDAO<User, UserGroup, UserGroupJSON>() {

                    override fun User.getChildren(request: HttpServletRequest): Iterable<UserGroup> {
                        return this.groups
                    }

                    override fun UserGroup.getChildKey(): String {
                        return this.id
                    }

                    /**
                     * `removeUser` takes the group id first and the user id second.
                     */
                    override fun User.removeChild(child: UserGroup, request: HttpServletRequest) {
                        subresource.resource.api.userGroupDAO.removeUser(child.id, this.id)
                    }

                    /**
                     * Whatever `addUser` returns is not used; the posted group itself is returned
                     * as the added child.
                     */
                    override fun User.addChild(child: UserGroup, request: HttpServletRequest): UserGroup {
                        subresource.resource.api.userGroupDAO.addUser(child.id, this.id)
                        return child
                    }

                    /**
                     * Replaces the default key lookup. An unknown id yields null, an all-users
                     * group is returned for any user, and any other group is returned only when
                     * the query finds this user in it; for example, a user outside group G gets
                     * null when asking for G.
                     */
                    override fun User.findChild(childKey: String, request: HttpServletRequest): UserGroup? {
                        val child = subresource.resource.api.userGroupDAO.get(childKey)
                        return if (child != null) {
                            // a group containing all users matches any user; otherwise the user must be a member
                            if (child.isAllUsers) {
                                child
                            } else {
                                // Filtering on both user and group id means only a group this user belongs
                                // to is returned; firstOrNull() then takes the single match, or null if none.
                                subresource.resource.api.userGroupDAO.allItems.query("user: {${this.id}} and id: {$childKey}").firstOrNull()
                            }
                        } else null
                    }
                }
            }
        }

        inner class UserDAOEntitySubresourceLinks6(private val subresource: UserDAOEntitySubresource, path: String) : LinkDAOSubresource<UserGroup, UserGroupJSON>(path) {

            /**
             * Transitive groups get a fresh UserDAOEntitySubresourceLinks6LinkDAO on each read of
             * `linkDAO`.
             */
            override val linkDAO: UserDAOEntitySubresourceLinks6LinkDAO get() {
                return UserDAOEntitySubresourceLinks6LinkDAO()
            }
        }

        // SSH keys are handled through the user DAO, and the getter builds a new LinkDAO on each
        // access.
        inner class UserDAOEntitySubresourceLinks7(private val subresource: UserDAOEntitySubresource, path: String) : LinkDAOSubresource<SshPublicKey, SshPublicKeyJSON>(path) {

            override val linkDAO: LinkDAO<User, SshPublicKey, SshPublicKeyJSON> get() {
                return object : LinkDAO<User, SshPublicKey, SshPublicKeyJSON>() {

                    override fun User.getChildren(request: HttpServletRequest): Iterable<SshPublicKey> {
                        return this.sshPublicKeys
                    }

                    /**
                     * Keys are identified by `fingerPrint`, not by `id`, so the child key in the
                     * URL is a fingerprint.
                     */
                    override fun SshPublicKey.getChildKey(): String {
                        return this.fingerPrint
                    }

                    override fun User.removeChild(child: SshPublicKey, request: HttpServletRequest) {
                        // Removal passes the user id and the fingerprint, which is the same value
                        // used as the child key.
                        subresource.resource.dao.removeSshPublicKey(this.id, child.fingerPrint)
                    }

                    override fun User.addChild(child: SshPublicKey, request: HttpServletRequest): JetPassSshPublicKey {
                        // Returns the JetPassSshPublicKey built by the DAO, not the posted key.
                        return subresource.resource.dao.addSshPublicKey(this.id, child)
                    }
                }
            }

        }

        // Licenses are added and removed by passing the User and license objects, and each is
        // keyed by license id.
        inner class UserDAOEntitySubresourceLinks8(private val subresource: UserDAOEntitySubresource, path: String) : LinkDAOSubresource<LicenseSettings, LicenseJSON>(path) {
            override val linkDAO: LinkDAO<User, LicenseSettings, LicenseJSON> get() {
                return object : LinkDAO<User, LicenseSettings, LicenseJSON>() {
                    override fun User.getChildren(request: HttpServletRequest): Iterable<LicenseSettings> {
                        return this.licenses
                    }

                    override fun LicenseSettings.getChildKey(): String {
                        return this.id
                    }

                    override fun User.addChild(child: LicenseSettings, request: HttpServletRequest): LicenseSettings {
                        // The license returned to the caller comes from `dao.addLicense`, not from
                        // the request.
                        return subresource.resource.dao.addLicense(this, child)
                    }

                    override fun User.removeChild(child: LicenseSettings, request: HttpServletRequest) {
                        subresource.resource.dao.removeLicense(this, child)
                    }
                }
            }

        }

        // Refresh tokens can be listed and removed, but `addChild` always ends in
        // `DAOResource.UNSUPPORTED()`, whose `Nothing` type means it never returns.
        inner class UserDAOEntitySubresourceLinks9(private val subresource: UserDAOEntitySubresource, path: String) : LinkDAOSubresource<RefreshToken, RefreshTokenJSON>(path) {
            override val linkDAO: LinkDAO<User, RefreshToken, RefreshTokenJSON> get() {
                return object : LinkDAO<User, RefreshToken, RefreshTokenJSON>() {
                    override fun User.getChildren(request: HttpServletRequest): Iterable<RefreshToken> {
                        return this.refreshTokens
                    }

                    override fun RefreshToken.getChildKey(): String {
                        return this.id
                    }

                    override fun User.addChild(child: RefreshToken, request: HttpServletRequest): Nothing {
                        return DAOResource.UNSUPPORTED()
                    }

                    override fun User.removeChild(child: RefreshToken, request: HttpServletRequest) {
                        // Removal hands the DAO the User and token objects.
                        subresource.resource.dao.removeRefreshToken(this, child)
                    }
                }
            }
        }

        // Covers application passwords through the user DAO, passing the User and password
        // objects.
        internal inner class UserDAOResourceUserDAOEntitySubresourceLinks11(private val subresource: UserDAOEntitySubresource, superCallParam: String) : LinkDAOSubresource<ApplicationPassword, ApplicationPasswordJSON>(superCallParam) {
            /**
             * Sets the property name for the items list explicitly; the other links keep the base
             * class default.
             */
            override val itemsPropertyName: String = "applicationPasswords"

            override val linkDAO: LinkDAO<User, ApplicationPassword, ApplicationPasswordJSON> = object : LinkDAO<User, ApplicationPassword, ApplicationPasswordJSON>() {
                override fun User.getChildren(request: HttpServletRequest) = applicationPasswords

                override fun ApplicationPassword.getChildKey() = id

                // The password returned comes from `dao.addApplicationPassword`, not from the
                // request body.
                override fun User.addChild(child: ApplicationPassword, request: HttpServletRequest): ApplicationPassword = subresource.resource.dao.addApplicationPassword(this, child)

                override fun User.removeChild(child: ApplicationPassword, request: HttpServletRequest) = subresource.resource.dao.removeApplicationPassword(this, child)
            }
        }

        // Approved scopes follow the refresh token pattern: they can be listed and removed by id
        // key, but adding always goes to `UNSUPPORTED()`.
        internal inner class UserDAOResourceUserDAOEntitySubresourceLinks12(private val subresource: UserDAOEntitySubresource, superCallParam: String) : LinkDAOSubresource<ApprovedScope, ApprovedScopeJSON>(superCallParam) {

            override val linkDAO: LinkDAO<User, ApprovedScope, ApprovedScopeJSON> = object : LinkDAO<User, ApprovedScope, ApprovedScopeJSON>() {
                override fun User.getChildren(request: HttpServletRequest) = approvedScopes

                override fun ApprovedScope.getChildKey() = id

                override fun User.addChild(child: ApprovedScope, request: HttpServletRequest): Nothing {
                    DAOResource.UNSUPPORTED()
                }

                // Removal passes the User and scope objects to `dao.removeApprovedScope`.
                override fun User.removeChild(child: ApprovedScope, request: HttpServletRequest) = subresource.resource.dao.removeApprovedScope(this, child)
            }
        }

        // Favorite projects are keyed by project id. Adding and removing pass the User and Project
        // objects, and adding returns the DAO's project.
        internal inner class UserDAOResourceUserDAOEntitySubresourceLinks13(private val subresource: UserDAOEntitySubresource, superCallParam: String) : LinkDAOSubresource<Project, ProjectJSON>(superCallParam) {
            override val linkDAO: LinkDAO<User, Project, ProjectJSON> = object : LinkDAO<User, Project, ProjectJSON>() {
                override fun User.getChildren(request: HttpServletRequest) = favoriteProjects

                override fun Project.getChildKey() = id

                override fun User.addChild(child: Project, request: HttpServletRequest): Project = subresource.resource.dao.addFavoriteProject(this, child)

                override fun User.removeChild(child: Project, request: HttpServletRequest) = subresource.resource.dao.removeFavoriteProject(this, child)
            }
        }
    }
}
