/*
 * Suggests creating a group with this generated name that holds the role in the project.
 */
package jetbrains.jetpass.dao.access.view

import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.Role

class AddNewGroupOption(val groupName: String, val project: Project, val role: Role) : AccessGrantOption()
