/*
 * Wraps XdGravatar::email as a named read-only property singleton, which AvatarEraser resolves to
 * its stored name.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdGravatar
import kotlin.reflect.KProperty1

object GravatarEmailProperty : KProperty1<XdGravatar, String?> by XdGravatar::email
