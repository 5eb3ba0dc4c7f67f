/*
 * Stateless function object that attaches a nullable user group DTO to a group project role source
 * DTO, forwarding null unchanged.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.GroupProjectRoleSourceJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON

@Suppress("unused")internal object GroupProjectRoleGroupSetter : (GroupProjectRoleSourceJSON, UserGroupJSON?) -> Unit {
    override fun invoke(data: GroupProjectRoleSourceJSON, group: UserGroupJSON?) {
        data.setGroup(group)
    }
}
