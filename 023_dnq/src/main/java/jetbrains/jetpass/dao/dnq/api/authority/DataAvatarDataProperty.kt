/*
 * Wraps XdDataAvatar::data as a named mutable property singleton, so erasers can resolve its
 * stored name.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdDataAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdFile
import kotlin.reflect.KMutableProperty1

object DataAvatarDataProperty : KMutableProperty1<XdDataAvatar, XdFile?> by XdDataAvatar::data
