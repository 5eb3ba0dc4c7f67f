/*
 * Stores one user's swimlane view settings for a sprint: the hidden swimlane ids, kept in an owned
 * XdSortOrder, and a collapsed-orphans flag. The companion's new creates that sort order before
 * running the caller's init. The extension functions look up a record by sprint and user and
 * create one on demand.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.order.XdSortOrder
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent

class XdUserSwimlaneSettings(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserSwimlaneSettings>("UserSwimlaneSettings", LegacyStoreContainer) {
        /**
         * Creating hiddenSwimlanes first means init can already read it, and the required xdLink1
         * is set on every record made here.
         */
        override fun new(init: XdUserSwimlaneSettings.() -> Unit): XdUserSwimlaneSettings {
            return super.new(){
                hiddenSwimlanes = XdSortOrder.new()
                init()
            }
        }
    }

    var sprint: XdSprint by xdParent(XdSprint::swimlaneSettings)
    var user by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)
    var hiddenSwimlanes by xdLink1(XdSortOrder, onDelete = OnDeletePolicy.CASCADE)
    var orphansCollapsed by xdBooleanProp()

    fun isSwimlaneHidden(swimlaneId: Long): Boolean {
        return hiddenSwimlanes.sortOrder.contains(swimlaneId)
    }

    /**
     * Hiding puts the id at the head of the order and showing removes it, and isSwimlaneHidden
     * reads it back through sortOrder.contains.
     */
    fun setSwimlaneHidden(swimlaneId: Long, hidden: Boolean) {
        if (hidden)
            hiddenSwimlanes.addToHead(swimlaneId)
        else
            hiddenSwimlanes.removeFromOrder(swimlaneId)
    }
}

fun XdSprint.findSwimlaneSettings(user: XdUser = xdLoggedInUser): XdUserSwimlaneSettings? {
    return XdUserSwimlaneSettings.query(
            (XdUserSwimlaneSettings::sprint eq this) and (XdUserSwimlaneSettings::user eq user)
    ).firstOrNull()
}

/**
 * Defaults to the logged-in user and returns the first match, or else a new record linked to this
 * sprint and user.
 */
fun XdSprint.findOrNewSwimlaneSettings(user: XdUser = xdLoggedInUser): XdUserSwimlaneSettings {
    return findSwimlaneSettings(user) ?:
            XdUserSwimlaneSettings.new {
                this.user = user
                this.sprint = this@findOrNewSwimlaneSettings
            }
}
