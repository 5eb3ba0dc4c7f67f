package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

/**
 * Property reference to [XdUser.details].
 */
private val UserDetailsRef = XdUser::details
