/*
 * Holds a property reference that reads applicationPasswords from an API User.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.User

internal val ApplicationPasswordsGetter = User::applicationPasswords
