/*
 * Wraps XdURLAvatar::url as a named mutable property singleton, which AvatarEraser resolves to its
 * stored name.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdURLAvatar
import kotlin.reflect.KMutableProperty1

object UrlAvatarUrlProperty : KMutableProperty1<XdURLAvatar, String?> by XdURLAvatar::url
