/*
 * Suggests adding a user to an existing group that already grants access.
 */
package jetbrains.jetpass.dao.access.view

import jetbrains.jetpass.api.authority.UserGroup

class AddGroupOption(val group: UserGroup) : AccessGrantOption()
