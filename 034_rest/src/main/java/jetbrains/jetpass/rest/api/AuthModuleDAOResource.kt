package jetbrains.jetpass.rest.api

import javax.ws.rs.Path

import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.dao.dnq.api.authority.module.JetPassAuthModuleDAO
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.resource.MutableDAOResource
import jetbrains.jetpass.rest.dto.AuthmoduleJSON

/**
 * The auth modules: listed, read, created, changed and deleted; the JSON of a module names its kind
 * by "type" (e.g. "JiraAuthModule").
 */
@OAuth
@Path("/authmodules")
class AuthModuleDAOResource : MutableDAOResource<AuthModule, AuthmoduleJSON, JetPassAuthModuleDAO>() {
    override val dao: JetPassAuthModuleDAO get() = api.jetPassAuthModuleDAO
}
