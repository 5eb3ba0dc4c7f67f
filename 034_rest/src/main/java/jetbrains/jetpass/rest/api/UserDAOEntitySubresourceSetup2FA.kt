/*
 * Function object that starts two-factor setup for the resolved user and returns the secret from
 * the user DAO.
 */
package jetbrains.jetpass.rest.api

import jetbrains.jetpass.api.authority.totp.TwoFactorAuthenticationSecret
import jetbrains.jetpass.rest.dto.Setup2FAJSON

class UserDAOEntitySubresourceSetup2FA(private val subresource: UserDAOResource.UserDAOEntitySubresource, private val body: Setup2FAJSON) : () -> TwoFactorAuthenticationSecret {
    override fun invoke(): TwoFactorAuthenticationSecret {
        // A missing confirm flag counts as false.
        return subresource.resource.dao.setup2FA(subresource.resolveEntity(), body.confirm ?: false)
    }
}
