package jetbrains.jetpass.auth.module.dnq.authentication

import javax.servlet.http.HttpServletRequest
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.module.Credentials

/**
 * The request with which an outside provider sent the browser back to the module's return address.
 */
class ServletRequestCredentials(
    val authSettingModule: Entity,
    val request: HttpServletRequest,
    val state: State,
    val authUrl: AuthUrl
) : Credentials
