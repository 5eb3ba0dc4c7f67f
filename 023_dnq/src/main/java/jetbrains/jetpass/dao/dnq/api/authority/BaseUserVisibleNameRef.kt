package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

/**
 * Persistent property for [XdBaseUser.visibleName].
 */
private val BaseUserVisibleNameRef = XdBaseUser::visibleName
