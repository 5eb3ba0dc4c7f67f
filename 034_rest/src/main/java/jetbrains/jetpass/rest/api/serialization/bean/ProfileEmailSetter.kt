/*
 * Stateless function object that nests a nullable email DTO inside a profile DTO through setEmail,
 * forwarding null unchanged.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.EmailJSON
import jetbrains.jetpass.rest.dto.ProfileJSON

@Suppress("unused")internal object ProfileEmailSetter : (ProfileJSON, EmailJSON?) -> Unit {
    override fun invoke(profile: ProfileJSON, email: EmailJSON?) {
        profile.setEmail(email)
    }
}
