/*
 * Repairs stored data in the current DNQ session in three ways: it gives the host service's
 * license to users who lack it, deletes duplicate entities of four types, and restores missing
 * parent-to-child aggregation links. The license step runs only when the license reads as valid
 * and not unlimited, and it skips banned users. Duplicate removal keeps the first entity met for
 * each case-insensitive key. Link repair reads the link names stored as properties on each child
 * and adds the link the parent lacks.
 */
package jetbrains.jetpass.hub2hub.conflicts

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboardPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserDashboard
import jetbrains.jetpass.userManagement.persistence.dnq.XdVCSUserName
import jetbrains.jetpass.userManagement.persistence.license.isUnlimited
import jetbrains.jetpass.userManagement.persistence.migration.RefactoringUtil
import jetbrains.ring.license.InvalidLicenseException
import jetbrains.ring.license.reader.LicenseReader
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import mu.KLogging
import kotlin.jvm.JvmStatic

object DatabaseConstraints : KLogging() {
    const val CHILD_TO_PARENT_LINK_NAME = "__CHILD_TO_PARENT_LINK_NAME__"
    const val PARENT_TO_CHILD_LINK_NAME = "__PARENT_TO_CHILD_LINK_NAME__"
    private const val PACK_SIZE = 5000

    @JvmStatic
    fun applyHostServiceLicense() {
        val hostService = XdRoots.rootService.hostService
        val hostServiceName = hostService.name
        hostService.license?.let { license ->
            if (try {
                        if (LicenseReader().read(license.licenseName, license.licenseKey).isUnlimited()) {
                            logger.info { "License '${license.licenseName}' for '$hostServiceName' is unlimited. No users assigned with license explicitly." }
                            false
                        } else true
                    } catch (ex: InvalidLicenseException) {
                        logger.warn(ex) { "License for service '$hostServiceName' is invalid. Users won't be assigned with the license" }
                        false
                    }) {
                // The first lambda picks non-banned users who do not yet hold this license, and
                // the second adds the license to each of them.
                RefactoringUtil.doUnit({
                    XdBaseUser.all().query(XdBaseUser::banned ne true).exclude(license.users).asSequence().asIterable()
                }, { user ->
                    user.licenses.add(license)
                }, "Added %d license(s) to users from service: $hostServiceName")
            }
        }
    }

    @JvmStatic
    fun fixVCSUserNames() {
        // The key is user uuid plus name, lowercased later, so "Bob" and "bob" for the same user
        // count as duplicates.
        fixUniqueness(XdVCSUserName) { "${it.user.uuid}.${it.name}" }
    }

    @JvmStatic
    fun fixJPProjectRoles() {
        fixUniqueness(XdProjectRole) { "${it.holder.uuid}.${it.role.uuid}.${it.project.uuid}" }
    }

    @JvmStatic
    fun fixJPDashboardPermissions() {
        fixUniqueness(XdDashboardPermission) { "${it.dashboard.uuid}.${it.holder.uuid}" }
    }

    @JvmStatic
    fun fixJPUserDashboards() {
        fixUniqueness(XdUserDashboard) { "${it.reference.uuid}.${it.user.uuid}" }
    }

    // Deletes every entity whose case-insensitive unique key was already seen.
    private fun <E : XdEntity> fixUniqueness(entityType: XdEntityType<out E>, getUniqueValue: (E) -> String) {
        val allItems = entityType.all().asSequence()
        // Presized from the entity count so the set need not grow while it is filled.
        val index = HashSet<String>(allItems.count())
        allItems.forEach { item ->
            val unique = getUniqueValue(item).toLowerCase()
            // Iteration order decides the survivor: the first entity with a key stays and every
            // later one with that key is deleted.
            if (index.contains(unique)) {
                logger.warn { "Index corrupted for ${entityType.entityType}:$unique - will be removed" }
                item.delete()
            } else {
                index.add(unique)
            }
        }
    }

    @JvmStatic
    fun fixAggregationBackLinks() {
        val txn = DnqUtils.getCurrentPersistentSession() as PersistentStoreTransaction
        for (type in txn.entityTypes) {
            var processed = 0
            var fixed = 0
            // Pages through each type's children PACK_SIZE at a time, re-running the query and
            // skipping those already processed; the loop ends when a page yields nothing.
            while (true) {
                val children = txn.findWithProp(type, PARENT_TO_CHILD_LINK_NAME)
                var inc = 0
                for (child in children.skip(processed).take(PACK_SIZE)) {
                    if (checkAndFixBackLink(child, type)) {
                        fixed++
                    }
                    inc++
                }
                if (inc <= 0) {
                    break
                }
                processed += inc
                // Flushes once more than PACK_SIZE links were added since the last flush, so after
                // 5001 fixes it writes and resets the counter.
                if (fixed > PACK_SIZE) {
                    txn.flush()
                    fixed = 0
                }
            }
        }
        // Writes the fixes made after the last in-loop flush.
        txn.flush()
    }

    /**
     * Returns true only when a link was added; throws if either link-name property is missing on a
     * child found by the query.
     */
    private fun checkAndFixBackLink(child: Entity, type: String): Boolean {
        val parentToChildLinkName = child.getProperty(PARENT_TO_CHILD_LINK_NAME) as String?
                ?: throw IllegalStateException("__PARENT_TO_CHILD_LINK_NAME__ link $type is broken!")
        val childToParentLinkName = child.getProperty(CHILD_TO_PARENT_LINK_NAME) as String?
                ?: throw IllegalStateException("__CHILD_TO_PARENT_LINK_NAME__ link $type is broken!")
        val parent = child.getLink(childToParentLinkName)
        // A child with no parent is left as it is.
        if (!EntityOperations.equals(parent, null)) {
            val myChildren = parent!!.getLinks(parentToChildLinkName)
            // The child counts as linked if it is among the parent's links or is the target of the
            // parent's single link of that name.
            if (!myChildren.contains(child) &&
                    !EntityOperations.equals(child, parent.getLink(parentToChildLinkName))) {
                logger.warn { "${parent.type}.$parentToChildLinkName doesn't contain: ${child.id}" }
                logger.warn { "Adding child ${child.id} to parent ${parent.id} as $parentToChildLinkName" }
                return parent.addLink(parentToChildLinkName, child)
            }
        }
        return false
    }
}
