/*
 * Holds an unbound reference to the name property of XdBaseUserGroup.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup

internal val QValueGroupNameProperty = XdBaseUserGroup::name
