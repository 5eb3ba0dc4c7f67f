package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

/**
 * Persistent property for [XdBaseUser.login].
 */
private val BaseUserLoginRef = XdBaseUser::login
