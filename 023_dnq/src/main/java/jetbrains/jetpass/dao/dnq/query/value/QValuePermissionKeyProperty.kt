/*
 * Holds an unbound reference to the key property of XdPermission.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission

internal val QValuePermissionKeyProperty = XdPermission::key
