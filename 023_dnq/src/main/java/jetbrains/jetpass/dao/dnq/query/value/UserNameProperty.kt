/*
 * Holds a reference to XdBaseUser's visibleName property, private to this file.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

private val userNameProperty = XdBaseUser::visibleName
