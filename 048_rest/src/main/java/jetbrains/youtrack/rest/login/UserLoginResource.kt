/*
 * Handles a POST to /user/login that requires login and password query parameters. If the already
 * logged-in user has the same login, that session is marked as logged in again. Otherwise the pair
 * goes through the authentication manager, and the user it returns is logged in. On success the
 * handler returns a fixed XML body.
 */
package jetbrains.youtrack.rest.login

import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam

import jetbrains.charisma.authentication.LoginContext
import jetbrains.charisma.main.securityNavigator
import jetbrains.charisma.persistent.authenticationManager
import jetbrains.charisma.persistent.loggedInUserOrNull
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.rest.isRequired

import kotlinx.dnq.toXd

import org.springframework.stereotype.Component

@Component
@Path("/user/login")
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@Transactional
class UserLoginResource: Resource {
    // Login and password are given as query params
    @POST
    fun post( @QueryParam(value = "login") login: String?, @QueryParam(value = "password") password: String?): String {
        "login".isRequired(login)
        "password".isRequired(password)

        val current: XdUser? = loggedInUserOrNull?.toXd()
        // When the current user already has this login, the password is not checked again, and the
        // existing entity is logged in directly.
        if (current != null && current.login == login) {
            securityNavigator.login(current.entity, true)
        } else {
            val user = authenticationManager.authorize(LoginContext(login, password))
            // A null result from authorize raises the same ForbiddenException message as a missing
            // login, so the reply doesn't say which of the two was wrong.
            if (login == null || user == null) {
                throw ForbiddenException("Incorrect login or password.")
            } else {
                securityNavigator.login(user, true)
            }
        }
        // This literal is returned whichever of the two produced media types was negotiated.
        return "<login>ok</login>"
    }
}
