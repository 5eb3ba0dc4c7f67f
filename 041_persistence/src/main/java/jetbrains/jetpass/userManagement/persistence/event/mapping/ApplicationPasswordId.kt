/*
 * Exposes ApplicationPassword's getId as a plain function that returns a nullable string.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.totp.ApplicationPassword

public val applicationPasswordId: (ApplicationPassword) -> String? = ApplicationPassword::getId
