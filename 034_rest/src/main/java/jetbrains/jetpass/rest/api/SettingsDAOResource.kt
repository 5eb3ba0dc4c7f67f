/*
 * Serves application settings under /settings: the available locales, backup, update status,
 * cached custom translation files, and sending a test SMTP message. Each settings entity also gets
 * a subresource that links licensed users and auto-join groups, both through LicenseSettings only,
 * plus reset and contact-test endpoints. Endpoints that need the request use restDAOAction, and
 * the others use daoAction. The file-level KEEP_USERS parameter is read when an auto-join group is
 * removed and is also advertised in that link's delete metadata.
 */
package jetbrains.jetpass.rest.api

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.NotFoundException
import javax.ws.rs.core.CacheControl
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response
import javax.ws.rs.core.StreamingOutput

import org.apache.commons.io.IOUtils

import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.settings.JabberSettings
import jetbrains.jetpass.api.settings.LicenseSettings
import jetbrains.jetpass.api.settings.SMTPSettings
import jetbrains.jetpass.api.settings.Settings
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.settings.SettingsDAO
import jetbrains.jetpass.dao.dnq.api.settings.JetPassSettingsDAO
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.locale.LocaleContainer
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.metadata.LinkSubresourceMetaData
import jetbrains.jetpass.rest.api.metadata.RootResourceMetaData
import jetbrains.jetpass.rest.api.resource.LinkDAO
import jetbrains.jetpass.rest.api.resource.MutableDAOResource
import jetbrains.jetpass.rest.api.resource.SubtypeLinkDAO
import jetbrains.jetpass.rest.api.resource.BooleanQueryParam
import jetbrains.jetpass.rest.api.resource.addQueryParam
import jetbrains.jetpass.rest.api.resource.daoAction
import jetbrains.jetpass.rest.api.resource.get
import jetbrains.jetpass.rest.api.resource.restDAOAction
import jetbrains.jetpass.rest.api.serialization.impl.asJSONList
import jetbrains.jetpass.rest.dto.BackupStatusJSON
import jetbrains.jetpass.rest.dto.LocaleJSON
import jetbrains.jetpass.rest.dto.SettingsJSON
import jetbrains.jetpass.rest.dto.SmtpMessageJSON
import jetbrains.jetpass.rest.dto.UpdateStatusJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.RequestFieldQuery

@Path(value = "/settings")
@OAuth(ignoreEUConsent = true)
class SettingsDAOResource : MutableDAOResource<Settings, SettingsJSON, SettingsDAO>() {
    /**
     * Obtained from the Spring context through a property delegate rather than passed to the
     * constructor.
     */
    private val localeManager: LocaleContainer by SpringUtils.bean()

    override val dao: JetPassSettingsDAO
        get() = api.settingsDAO

    /**
     * Reuses the inherited metadata and only renames the entity to "Setting".
     */
    override val metaData: RootResourceMetaData
        get() = super.metaData.apply { entityName = "Setting" }

    @Path("/locales")
    @GET
    @Produces("application/json;charset=UTF-8")
    fun getLocales(@Context request: HttpServletRequest): List<LocaleJSON> {
        // The locale list is built inside a legacy transaction, and the output fields are filtered
        // by a field query taken from the request.
        return daoAction {
            legacyTransactional {
                dao.availableLocales.asJSONList(RequestFieldQuery(request))
            }
        }
    }

    @Path("/backupData")
    @POST
    @Produces("application/json;charset=UTF-8")
    fun backUp(@QueryParam("targetVersion") targetVersion: String?,
               @Context request: HttpServletRequest): BackupStatusJSON {
        // targetVersion is optional and reaches dao.backup as null when the query parameter is
        // missing.
        return restDAOAction(request) {
            dao.backup(targetVersion)
        }
    }

    @Path("/updateStatus")
    @GET
    @Produces("application/json;charset=UTF-8")
    fun getUpdateStatus(@Context request: HttpServletRequest): UpdateStatusJSON {
        return restDAOAction(request) {
            dao.updateStatus
        }
    }

    @Path("/translation")
    @GET
    @Produces("application/json;charset=UTF-8")
    fun getTranslation(@QueryParam("name") name: String, @QueryParam("version") version: String?): Response {
        // Both lookups happen before any response is built, so a missing locale or translation
        // ends in ItemNotFoundException. The translation stream is only read when the
        // StreamingOutput is written, and use closes it after the copy.
        val entity = daoAction {
            val locale = dao.publicSettings.locale ?: throw ItemNotFoundException("Current locale is undefined")
            val customTranslationStream = localeManager.getCustomTranslation(locale, name)
                    ?: throw ItemNotFoundException("Translation with name: $name was not found for current locale")
            StreamingOutput { outputStream ->
                customTranslationStream.use {
                    IOUtils.copy(customTranslationStream, outputStream)
                    outputStream.flush()
                }
            }
        }
        // The max age is given in seconds: 90 * 24 * 60 * 60 = 7,776,000 seconds, which is 90
        // days.
        return Response.ok(entity).cacheControl(CacheControl().apply { maxAge = 90 * 24 * 60 * 60 }).build()
    }

    @POST
    @Path("/smtp/message")
    fun sendSMTPMessage(
            @QueryParam("requireEmailVerification") requireEmailVerification: Boolean?,
            message: SmtpMessageJSON): Response {
        // Email verification defaults to required when the parameter is absent, and the endpoint
        // returns an empty 200 response.
        daoAction { dao.sendSMTPMessage(message, requireEmailVerification ?: true) }
        return Response.ok().build()
    }

    /**
     * The key is ignored; the resolver alone identifies the settings entity.
     */
    override fun createEntitySubResource(key: String, resolve: () -> Settings)
            = SettingsDAOEntitySubresource(resolve)

    @OAuth(ignoreEUConsent = true)
    inner class SettingsDAOEntitySubresource(resolve: () -> Settings)
        : MutableDAOResource<Settings, SettingsJSON, SettingsDAO>.MutableDAOEntitySubresource(resolve) {

        // Both links wrap a LicenseSettings-typed LinkDAO in SubtypeLinkDAO with the
        // LicenseSettings class, so they can be attached to a generic Settings entity.
        override val links: List<LinkDAOSubresource<out AuthorityHolder, *>> = listOf(
                object : LinkDAOSubresource<User, UserJSON>("User") {
                    override val linkDAO = SubtypeLinkDAO<Settings, LicenseSettings, _, _>(LicenseSettings::class, object : LinkDAO<LicenseSettings, User, UserJSON>() {
                        override fun LicenseSettings.getChildren(request: HttpServletRequest) = users
                        override fun User.getChildKey() = id
                        // The license is attached through the user DAO, and the child passed in is
                        // returned unchanged rather than a DAO result.
                        override fun LicenseSettings.addChild(child: User, request: HttpServletRequest): User {
                            api.userDAO.addLicense(child, this)
                            return child
                        }

                        override fun LicenseSettings.removeChild(child: User, request: HttpServletRequest) {
                            api.userDAO.removeLicense(child, this)
                        }

                        // Finds the child among users holding this license. For example, license
                        // id L1 and child key u7 give the query "hasLicense: {L1} and id: {u7}",
                        // and the first match is used.
                        override fun LicenseSettings.findChild(childKey: String, request: HttpServletRequest) =
                                api.userDAO.allItems.query("hasLicense: {${id}} and id: {$childKey}").first()
                    })
                },
                object : LinkDAOSubresource<UserGroup, UserGroupJSON>("AutoJoinGroup") {
                    override val linkDAO = SubtypeLinkDAO<Settings, LicenseSettings, _, _>(LicenseSettings::class, object : LinkDAO<LicenseSettings, UserGroup, UserGroupJSON>() {
                        override fun LicenseSettings.getChildren(request: HttpServletRequest) = autoJoinGroups
                        override fun UserGroup.getChildKey() = id
                        override fun LicenseSettings.addChild(child: UserGroup, request: HttpServletRequest) =
                                dao.addAutoJoinGroup(this, child)

                        override fun LicenseSettings.removeChild(child: UserGroup, request: HttpServletRequest) {
                            // The keepUsers boolean query parameter is read from the request and
                            // passed to the DAO along with the group being removed.
                            dao.removeAutoJoinGroup(this, child, request[KEEP_USERS])
                        }
                    })

                    // Adds keepUsers to the delete method's described parameters, keeping the
                    // metadata in step with what removeChild reads.
                    override val metaData: LinkSubresourceMetaData
                        get() = super.metaData.apply { deleteMethod.addQueryParam(KEEP_USERS) }
                }
        )

        @Path("/reset")
        @POST
        @Produces("application/json;charset=UTF-8")
        fun reset(@Context request: HttpServletRequest): SettingsJSON {
            return restDAOAction(request) {
                // Resets by the resolved entity's id, and the response is whatever dao.reset
                // returns.
                dao.reset(resolveEntity().id)
            }
        }

        @Path("/test")
        @POST
        @Produces("application/json;charset=UTF-8")
        fun test(@QueryParam("contact") contact: String,
                 @Context request: HttpServletRequest): SettingsJSON {
            return restDAOAction(request) {
                // The test is chosen by the entity's runtime type. SMTP settings send a test email
                // and Jabber settings send a test message to the given contact; any other type
                // raises NotFoundException. The entity itself is returned unchanged.
                val entity = resolveEntity()
                when (entity) {
                    is SMTPSettings -> daoAction { dao.testEmail(contact) }
                    is JabberSettings -> daoAction { dao.testJabber(contact) }
                    else -> throw NotFoundException("Unknown type of contact settings ${entity.javaClass}")
                }
                entity
            }
        }
    }
}

/**
 * Private to this file and shared by removeChild and the delete-method metadata, so both use the
 * same parameter name.
 */
private val KEEP_USERS = BooleanQueryParam("keepUsers")
