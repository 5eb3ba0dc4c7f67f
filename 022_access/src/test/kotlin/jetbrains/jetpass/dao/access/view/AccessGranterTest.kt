/*
 * Checks AccessGranter's options for letting a user into a project role, on a test store holding a
 * trusted admin service, a user alice, a developer role and a Tracker project. Each test creates
 * groups, then calls forUser in a transaction and reads the offered options and hasAccessAlready.
 */
package jetbrains.jetpass.dao.access.view

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.permissionCache.PermissionCacheImpl
import jetbrains.jetpass.userManagement.persistence.dnq.HubModelTestStore
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner

class AccessGranterTest {
    /**
     * The store's context registers the DAO container as a bean and scans the query executor
     * bundle package for further bean definitions.
     */
    private val hub = HubModelTestStore {
        registerBean("daoContainer", JetPassDAOContainer::class.java)
        ClassPathBeanDefinitionScanner(this).scan("jetbrains.jetpass.dao.dnq.query.executorBundle")
    }
    private val container = JetPassDAOContainer()
    /**
     * Holds, in order, the admin service, alice, the role and the project; tests use indexes 0 to
     * 3 and resolve entities anew in each transaction.
     */
    private val uuids = hub.transactional {
        val admin = XdService.new { name = "Admin"; key = "admin"; trusted = true }
        val role = XdRole.new("developer", "Developer")
        val project = XdProject.new { name = "Tracker"; key = "TRK" }
        listOf(admin.uuid, XdUser.new("alice").uuid, role.uuid, project.uuid)
    }

    init {
        // The wrapped admin service becomes the store's principal.
        hub.principal = hub.transactional { container.jetPassServiceDAO.wrapEntity(XdService.resolve(uuids[0])!!) }
    }

    @AfterEach
    fun tearDown() = hub.close()

    // as the access view resource asks it, in the store session of the request
    private fun optionsForAlice() = hub.transactional {
        AccessGranter(container, PermissionCacheImpl()).forUser(
            container.jetPassUserDAO.get(uuids[1])!!, container.jetPassProjectDAO.get(uuids[3])!!, container.jetPassRoleDAO.get(uuids[2])!!)
    }

    @Test
    fun `a user without a role in a project is offered the role there and the group holding it, and has access once in that group`() {
        val group = hub.transactional {
            // The new group holds the developer role in Tracker through a project role, while
            // alice is not yet in it.
            XdUserGroup.new("Developers").also { XdProjectRole.new(it, XdRole.resolve(uuids[2])!!, XdProject.resolve(uuids[3])!!) }.uuid
        }
        val options = optionsForAlice()
        assertFalse(options.hasAccessAlready)
        // Alice is offered the role in Tracker directly and the Developers group that holds it.
        assertEquals(listOf("Tracker"), options.options.filterIsInstance<GrantRoleOption>().map { it.project.name })
        assertEquals(listOf("Developers"), options.options.filterIsInstance<AddGroupOption>().map { it.group.name })

        // Adding alice to the group is what turns hasAccessAlready true on the next call.
        hub.transactional { XdUserGroup.resolve(group)!!.addUser(XdUser.resolve(uuids[1])!!) }
        assertTrue(optionsForAlice().hasAccessAlready)
    }

    @Test
    fun `with no group holding the role a new group is offered under a name no group has`() {
        // With a group already named Tracker Developers, the expected new group name gets the
        // suffix 1.
        hub.transactional { XdUserGroup.new("Tracker Developers") }
        val newGroup = optionsForAlice().options.filterIsInstance<AddNewGroupOption>().single()
        assertEquals("Tracker Developers 1", newGroup.groupName)
    }
}
