/*
 * Stores a conflict between a local and a remote entity as a persisted record with a random unique
 * UUID, owned by a conflict report and linked to conflict properties, an optional resolution and
 * parent or child conflicts. The companion creates conflicts, finds them by UUID and builds an
 * Info snapshot of an entity's identifying properties inside a job executor. When the resolution
 * changes, the flush hook recomputes the owning migration's phase progress from the report.
 */
package jetbrains.jetpass.hub2hub.dnq

import java.util.UUID

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.hub2hub.Property
import jetbrains.jetpass.hub2hub.executors.JobExecutor
import jetbrains.jetpass.hub2hub.toPersistentEntity
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.toXd
import kotlinx.dnq.xdChild0_1
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLink1_N
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.link.OnDeletePolicy.CASCADE
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.util.hasChanges

class XdEntityConflict(entity: Entity) : XdEntity(entity) {

    companion object : XdNaturalEntityType<XdEntityConflict>("JPEntityConflict", SpringStoreContainer) {
        /**
         * Entity IDs are stored as strings; the local and remote getters parse them back with
         * PersistentEntityId.toEntityId.
         */
        fun new(localID: EntityId, remoteID: EntityId): XdEntityConflict =
                new {
                    uuid = UUID.randomUUID().toString()
                    localId = localID.toString()
                    remoteId = remoteID.toString()
                }

        /**
         * Returns null when no conflict has this UUID; uniqueness of uuid allows at most one
         * match.
         */
        fun resolve(uuid: String) =
                all().firstOrNull(XdEntityConflict::uuid eq uuid)

        fun getInfo(entityId: EntityId, executor: JobExecutor): Info {

            // Capacity 8 matches the most properties added: five generic ones plus three user
            // ones.
            val props = ArrayList<Property>(8)
            // The block fills props as a side effect and returns null; Info is built only after
            // execute returns.
            executor.execute {

                val entity = entityId.toPersistentEntity()
                props.add(entity, Info.UUID)
                props.add(entity, Info.KEY)
                props.add(entity, Info.NAME)
                props.add(entity, Info.LOGIN)
                props.add(entity, Info.URL)

                // Only user entities also get email, jabber and banned, read through the XdUser
                // wrapper of the current transient session.
                if (entity.type == XdUser.entityType) {
                    val user = DnqUtils.getCurrentTransientSession().getEntity(entityId).toXd<XdUser>()
                    props.add(Info.EMAIL, user.profile.email?.email)
                    props.add(Info.JABBER, user.profile.jabber?.jabber)
                    props.add(Info.BANNED, user.banned)
                }
                null
            }

            return Info.fromProperties(props)
        }

        private fun List<Property>.add(e: Entity, name: String) =
                add(name, e.getProperty(name))

        /**
         * Null values are skipped, so missing properties are left out of Info; the cast holds
         * because the receiver is the ArrayList made in getInfo.
         */
        private fun List<Property>.add(name: String, value: Comparable<*>?) {
            if (value != null) {
                (this as MutableList<Property>).add(Property(name, value))
            }
        }
    }

    override fun beforeFlush() {

        super.beforeFlush()

        // a changed resolution updates the migration's phase progress
        if (hasChanges(XdEntityConflict::resolution)) {
            report.migration.phaseProgress = report.countProgress()
        }
    }

    var uuid by xdRequiredStringProp(unique = true, trimmed = true)
    var localId by xdRequiredStringProp()
    var remoteId by xdRequiredStringProp()

    /**
     * Resolves the local ID to a persistent entity on every call.
     */
    val entityType: String get() = local.toPersistentEntity().type
    val local: EntityId get() = PersistentEntityId.toEntityId(localId)
    val remote: EntityId get() = PersistentEntityId.toEntityId(remoteId)

    val conflictProps by xdLink1_N(XdConflictProperty, "matches", onDelete = CASCADE, onTargetDelete = CLEAR)
    val additionalProps by xdLink0_N(XdConflictProperty, "fields", onDelete = CASCADE, onTargetDelete = CLEAR)

    var resolution: XdConflictResolution? by xdChild0_1(XdConflictResolution::conflict)

    /**
     * Deleting the report also deletes this conflict.
     */
    val report: XdConflictReport by xdLink1(XdConflictReport::conflicts, onTargetDelete = CASCADE)

    /**
     * Deleting a parent deletes its children; deleting a child only clears its link from the
     * parent.
     */
    var parent: XdEntityConflict? by xdLink0_1(XdEntityConflict::children, onDelete = CLEAR, onTargetDelete = CASCADE)
    val children: XdMutableQuery<XdEntityConflict> by xdLink0_N(XdEntityConflict::parent, onDelete = CASCADE, onTargetDelete = CLEAR)
}
