/*
 * Function object that writes a nullable address string into an email DTO's email field through
 * setEmail.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.EmailJSON

@Suppress("unused")internal object EmailAddressSetter : (EmailJSON, String?) -> Unit {
    override fun invoke(data: EmailJSON, address: String?) {
        data.setEmail(address)
    }
}
