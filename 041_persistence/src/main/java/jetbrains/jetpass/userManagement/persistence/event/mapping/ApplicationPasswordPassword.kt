/*
 * Exposes ApplicationPassword's getPassword as a function, which the mapping pairs with the stored
 * hash.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.totp.ApplicationPassword

public val applicationPasswordPassword: (ApplicationPassword) -> String? = ApplicationPassword::getPassword
