/*
 * Holds a reference to XdVCSUserName's name property, private to this file.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.userManagement.persistence.dnq.XdVCSUserName

private val vcsUserNameProperty = XdVCSUserName::name
