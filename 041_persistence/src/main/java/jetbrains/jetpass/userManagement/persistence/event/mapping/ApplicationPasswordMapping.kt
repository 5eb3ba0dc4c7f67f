/*
 * Configures a TypeDescriptorBuilder for application passwords when it is applied as a receiver
 * lambda.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.totp.ApplicationPassword
import jetbrains.jetpass.userManagement.persistence.dnq.totp.XdApplicationPassword

public val applicationPasswordEventMapping: TypeDescriptorBuilder<XdApplicationPassword, out ApplicationPassword>.() -> Unit = {
    map("id", applicationPasswordId)
    mapSecret(applicationPasswordHash, applicationPasswordPassword)
    map(applicationPasswordLastAccessTime, null)
    map(applicationPasswordLastAccessAddress, null)
    map(applicationPasswordLastAccessUserAgent, null)
}
