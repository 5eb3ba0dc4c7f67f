/*
 * Answers a GET with the hub's public settings as SettingsJSON, keeping only the fields the
 * request's field query selects.
 */
package jetbrains.jetpass.rest.api

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.Context

import jetbrains.jetpass.api.settings.PublicSettings
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.rest.api.serialization.impl.asJSON
import jetbrains.jetpass.rest.dto.SettingsJSON
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.RequestFieldQuery

/** The hub's public settings, which anyone may read before signing in (a hub tells its clients who it is by them). */
@Path("/settings/public")
class PublicSettingsResource {
    private val api: JetPassDAOContainer by SpringUtils.bean()
    private val hubPrincipalManager: HubPrincipalManager by SpringUtils.bean()

    @GET
    @Produces("application/json;charset=UTF-8")
    fun get(@Context request: HttpServletRequest): SettingsJSON = hubPrincipalManager.runAsRoot {
        // Runs inside runAsRoot, so the read does not depend on who made the request, if anyone;
        // the transaction opens within that scope, and the JSON is built inside the transaction,
        // before it ends.
        legacyTransactional { api.settingsDAO.publicSettings.asJSON<PublicSettings, SettingsJSON>(RequestFieldQuery(request)) }
    }
}
