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

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.auth.PermanentToken
import jetbrains.jetpass.dao.api.authority.UserDAO
import jetbrains.jetpass.dao.dnq.api.authority.JetPassUserDAO
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.resource.LinkDAO
import jetbrains.jetpass.rest.api.resource.MutableDAOResource
import jetbrains.jetpass.rest.api.resource.daoAction
import jetbrains.jetpass.rest.api.resource.restDAOAction
import jetbrains.jetpass.rest.common.checkExists
import jetbrains.jetpass.rest.common.doc.RestDoc
import jetbrains.jetpass.rest.dto.Confirm2FAJSON
import jetbrains.jetpass.rest.dto.DetailsJSON
import jetbrains.jetpass.rest.dto.EndUserAgreementConsentJSON
import jetbrains.jetpass.rest.dto.PermanentTokenJSON
import jetbrains.jetpass.rest.dto.ProfileJSON
import jetbrains.jetpass.rest.dto.Setup2FAJSON
import jetbrains.jetpass.rest.dto.TwoFactorAuthenticationSecretJSON
import jetbrains.jetpass.rest.dto.UserJSON

/**
 * Every endpoint here needs OAuth; the consent endpoints and reads that opt out do so explicitly.
 */
@Path("/users")
@OAuth
class UserDAOResource: MutableDAOResource<User, UserJSON, UserDAO>() {
    override val dao: JetPassUserDAO
        get() = api.userDAO

    @POST
    @Path("/invite")
    @Produces("application/json;charset=UTF-8")
    fun invite(
        @Context request: HttpServletRequest,
        @QueryParam("email") emails: List<String>,
        @QueryParam("group") groupID: String?,
        @QueryParam("baseUrl") baseUrl: String?
    ): List<UserJSON> =
        daoAction(inviteAction(this, request, emails, baseUrl, groupID))

    /**
     * The "me" key is ignored by createEntitySubResource; the user is resolved per request from
     * the caller.
     */
    @Path("/me")
    fun me(@Context request: HttpServletRequest): UserDAOEntitySubresource =
        createEntitySubResource("me") { currentUser() }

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
        @QueryParam("twoFactorAuthentication") twoFactorAuthentication: String?,
        requestBody: Array<UserJSON>
    ): UserJSON =
        restDAOAction(request) {
            // The query parameters are passed through as given, and null ones are left for merge
            // to treat as not chosen.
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
        // The request body is accepted but never read; consent is recorded from the calling user
        // alone.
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
        // The result of the revoke call is discarded; the client only ever gets an empty 200
        // response.
        daoAction { dao.revokeEndUserAgreementConsent() }.let { return Response.ok().build() }
    }

    /**
     * The key is not used; each subresource resolves its entity only through the given lambda.
     */
    override fun createEntitySubResource(key: String, resolve: () -> User): UserDAOEntitySubresource =
        UserDAOEntitySubresource(resolve)

    @OAuth
    inner class UserDAOEntitySubresource(resolve: () -> User) : MutableDAOEntitySubresource(resolve) {
        // Each name here is the link segment exposed under the user path, so renaming one changes
        // the REST surface.
        override val links = listOf(
            object : LinkDAOSubresource<UserDetails, DetailsJSON>("UserDetail") {
                // Details are looked up by their own id, so remove only needs the child's id, not
                // the whole detail.
                override val linkDAO = object : LinkDAO<User, UserDetails, DetailsJSON> {
                    override fun User.getChildren(request: HttpServletRequest) = details
                    override fun UserDetails.getChildKey() = id
                    override fun User.addChild(child: UserDetails, request: HttpServletRequest) =
                        this@UserDAOResource.dao.addUserDetails(id, child)

                    override fun User.removeChild(child: UserDetails, request: HttpServletRequest) =
                        this@UserDAOResource.dao.removeUserDetails(id, child.id)
                }
            },
            projectRoleLink("ProjectRole"),
            transitiveProjectRoleLink("TransitiveProjectRole"),
            sourcedProjectRoleLink("SourcedProjectRole"),
            groupLink("Group"),
            transitiveGroupLink("TransitiveGroup"),
            sshPublicKeyLink("SshPublicKey"),
            licenseLink("License"),
            refreshTokenLink("RefreshToken"),
            object : LinkDAOSubresource<PermanentToken, PermanentTokenJSON>("PermanentToken") {
                // Permanent tokens are added and removed with the whole user entity, unlike
                // details, which go by user id.
                override val linkDAO = object : LinkDAO<User, PermanentToken, PermanentTokenJSON> {
                    override fun User.getChildren(request: HttpServletRequest) = permanentTokens
                    override fun PermanentToken.getChildKey() = id
                    override fun User.addChild(child: PermanentToken, request: HttpServletRequest) =
                        this@UserDAOResource.dao.addPermanentToken(this, child)

                    override fun User.removeChild(child: PermanentToken, request: HttpServletRequest) =
                        this@UserDAOResource.dao.removePermanentToken(this, child)
                }
            },
            applicationPasswordLink("ApplicationPassword"),
            approvedScopeLink("ApprovedScope"),
            favoriteProjectLink("FavoriteProject")
        )

        // Overridden only to carry ignoreEUConsent, so a user who has not yet accepted the
        // agreement can still read their own record.
        @OAuth(ignoreEUConsent = true)
        override fun getOne(request: HttpServletRequest): Response {
            return super.getOne(request)
        }

        @POST
        @Path("/verifyContact")
        @Produces("application/json;charset=UTF-8")
        fun verifyContact(@Context request: HttpServletRequest, body: ProfileJSON): ProfileJSON {
            return restDAOAction(request, verifyContactAction(this, body))
        }

        @POST
        @Path("/removeLocale")
        @Produces("application/json;charset=UTF-8")
        fun removeLocale(@Context request: HttpServletRequest) {
            daoAction(removeLocaleAction(this))
        }

        @RestDoc(operationName = "Personal Data")
        @GET
        @Path("/data")
        @OAuth(ignoreEUConsent = true)
        @Produces("text/csv", "application/json;charset=UTF-8")
        fun getPersonalData(): Response {
            // The CSV filename is fixed, so every export downloads as personal-data.csv whatever
            // the user.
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
                // Erase returns the user afterwards, so the response shows what remains once the
                // data is gone.
                dao.erasePersonalData(resolveEntity())
            }
        }

        @POST
        @Path("twoFactorAuthentication")
        @Produces("application/json;charset=UTF-8")
        fun setup2FA(@Context request: HttpServletRequest, body: Setup2FAJSON): TwoFactorAuthenticationSecretJSON {
            return restDAOAction(request,
                                 setup2FAAction(this, body))
        }

        @POST
        @Path("twoFactorAuthentication/confirm")
        @Produces("application/json;charset=UTF-8")
        fun confirm2FA(@Context request: HttpServletRequest, body: Confirm2FAJSON): Boolean {
            // A missing code is rejected before any DAO work starts, so the confirm call is never
            // reached with a null value.
            val code = body.code ?: throw BadRequestException("Integer parameter 'code' is expected")
            // The endpoint returns true only if confirm2FA throws nothing; any failure propagates
            // from daoAction.
            return daoAction {
                dao.confirm2FA(resolveEntity(), code)
                true
            }
        }
    }
}
