/*
 * Function object that stores a nullable verified flag on an email DTO, with null passed through
 * as is.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.EmailJSON

@Suppress("unused")internal object EmailVerifiedSetter : (EmailJSON, Boolean?) -> Unit {
    override fun invoke(data: EmailJSON, verified: Boolean?) {
        data.setVerified(verified)
    }
}
