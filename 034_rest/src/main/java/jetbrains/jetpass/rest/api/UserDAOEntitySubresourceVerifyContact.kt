/*
 * Function object that asks the user DAO to verify contact details for the resolved user's id,
 * returning the resulting profile.
 */
package jetbrains.jetpass.rest.api

import jetbrains.jetpass.api.authority.Profile
import jetbrains.jetpass.dao.dnq.api.authority.JetPassProfile
import jetbrains.jetpass.rest.dto.ProfileJSON

class UserDAOEntitySubresourceVerifyContact(private val subresource: UserDAOResource.UserDAOEntitySubresource, private val body: ProfileJSON) : () -> JetPassProfile {
    override fun invoke(): JetPassProfile {
        // The as cast throws ClassCastException unless the body is also a Profile.
        return subresource.resource.dao.verifyContact(subresource.resolveEntity().id, body as Profile)
    }
}
