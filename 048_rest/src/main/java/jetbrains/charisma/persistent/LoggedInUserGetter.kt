/*
 * Exposes the xdLoggedInUser property's current value through a plain function.
 */
package jetbrains.charisma.persistent

import jetbrains.youtrack.persistent.XdUser

fun getXdLoggedInUser(): XdUser = xdLoggedInUser
