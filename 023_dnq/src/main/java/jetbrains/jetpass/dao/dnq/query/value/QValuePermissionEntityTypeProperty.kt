/*
 * Refers to XdPermission's entityType property itself, not to any resolved entity type value.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission

internal val QValuePermissionEntityTypeProperty = XdPermission::entityType
