/*
 * Builds an entity store in a temporary directory, scans the hub model and binds its entity types
 * to SpringStoreContainer. The test then creates a user in a group whose role grants one
 * permission in one project. It checks the cache's answers per permission and project, and that a
 * change of membership shows only after recalculation or invalidation.
 */
package jetbrains.jetpass.dao.dnq.api.permissionCache

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.PersistentEntityStores
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import kotlinx.dnq.XdModel
import kotlinx.dnq.util.initMetaData
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

class PermissionCacheImplTest {
    /**
     * Each test instance gets its own directory; close deletes it afterwards.
     */
    private val dir = Files.createTempDirectory("permission-cache").toFile()
    private val store = TransientEntityStoreImpl().apply { persistentStore = PersistentEntityStores.newInstance(dir) }

    init {
        // Scans the location holding XdUser for the model's entity classes.
        XdModel.scanURLs("hub model", arrayOf(XdUser::class.java.protectionDomain.codeSource.location))
        SpringStoreContainer.init(store)
        // The container is initialised first; only types belonging to SpringStoreContainer get
        // metadata in this store.
        initMetaData(XdModel.hierarchy.filterValues { it.entityType.storeContainer === SpringStoreContainer }, store)
    }

    /**
     * Unbinds the container before closing, so nothing reaches a closed store, then removes the
     * files.
     */
    @AfterEach
    fun close() {
        SpringStoreContainer.init(null)
        store.persistentStore.close()
        dir.deleteRecursively()
    }

    @Test
    fun `a user in a group with a role in a project has the role's permissions there and only there`() {
        // Carries plain uuids out of the transaction, so no entity is used after it ends.
        class Ids(val user: String, val group: String, val permission: String, val other: String, val hub: String, val tracker: String)
        val ids = store.transactional(false) {
            val user = XdUser.new("alice")
            val group = XdUserGroup.new("Developers")
            group.addUser(user)
            val read = XdPermission.new("read-issue").apply { name = "Read issue" }
            val delete = XdPermission.new("delete-issue").apply { name = "Delete issue" }
            /**
             * The role grants only read; delete is left ungranted, so the test has a permission to
             * deny.
             */
            val developer = XdRole.new("developer").apply { permissions.add(read) }
            val hub = XdProject.new { name = "Hub"; key = "HUB" }
            val tracker = XdProject.new { name = "Tracker"; key = "TRK" }
            /**
             * The group's role applies in Tracker only; Hub gets nothing.
             */
            XdProjectRole.new(group, developer, tracker)
            Ids(user.uuid, group.uuid, read.uuid, delete.uuid, hub.uuid, tracker.uuid)
        }
        // Made after the data is committed, so its first answers see all of it.
        val cache = PermissionCacheImpl()

        val user = cache.user(ids.user)
        assertTrue(user.withPermission(ids.permission).toProject(ids.tracker).canAccess())
        assertFalse(user.withPermission(ids.permission).toProject(ids.hub).canAccess())
        assertFalse(user.withPermission(ids.other).canAccess())
        // Tracker is the only project the permission reaches.
        assertEquals(listOf(ids.tracker), user.withPermission(ids.permission).accessibleProjects.toList())
        assertTrue(user.contains(cache.group(ids.group)))

        // the cache keeps its answer until it is told the data changed
        store.transactional(false) { XdUserGroup.resolve(ids.group)!!.removeUser(XdUser.resolve(ids.user)!!) }
        // Still true although the user left the group: the answer comes from the cache.
        assertTrue(cache.user(ids.user).withPermission(ids.permission).canAccess())
        // Recalculating reads the current membership, so the permission is gone.
        assertFalse(cache.user(ids.user, recalculate = true).withPermission(ids.permission).canAccess())
        cache.invalidateUserHandle(ids.user)
        // After invalidation, a plain lookup also sees the change.
        assertFalse(cache.user(ids.user).withPermission(ids.permission).canAccess())
    }
}
