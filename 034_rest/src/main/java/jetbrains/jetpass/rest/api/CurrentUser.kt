/*
 * Resolves the authenticated caller as a User from the OAuth security context, failing with
 * NotFoundException (404) otherwise.
 */
package jetbrains.jetpass.rest.api

import javax.ws.rs.NotFoundException

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.oauth2.rest.security.OAuthResourceFilter

object CurrentUser : () -> User {
    override fun invoke(): User = (OAuthResourceFilter.securityContext?.authorityHolder as? User) ?: throw NotFoundException()
}
