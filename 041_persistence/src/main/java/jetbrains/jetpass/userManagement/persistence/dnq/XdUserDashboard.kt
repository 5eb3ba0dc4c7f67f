package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.query.queryOf
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.toMutableList
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdNullableBooleanProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredIntProp

class XdUserDashboard(entity: Entity) : XdUUIDObject(entity) {
    companion object :
        XdUUIDObjectNaturalEntityType<XdUserDashboard>("JPUserDashboard") {

        /**
         * One link row per user and dashboard pair; getOrCreate looks up exactly this pair.
         */
        override val compositeIndices = listOf(
            listOf(XdUserDashboard::reference, XdUserDashboard::user)
        )

        fun new(user: XdBaseUser?, dashboard: XdDashboard?, isFavorite: Boolean, ordinal: Int): XdUserDashboard =
            new {
                // Null arguments leave the link unset, so the caller must set required links
                // before the transaction commits.
                if (user != null) this.user = user
                if (dashboard != null) this.reference = dashboard
                this.favorite = isFavorite
                this.ordinal = ordinal
            }

        fun getOrCreate(user: XdBaseUser, dashboard: XdDashboard, isFavorite: Boolean) = findOrNew(
            query(
                XdUserDashboard::user.eq(user) and
                        XdUserDashboard::reference.eq(dashboard)
            )
        ) {
            // Runs only when no row matched; an existing row keeps its favorite flag and
            // isFavorite is ignored.
            this.user = user
            this.reference = dashboard
            this.favorite = isFavorite
        }


        /**
         * Sorts [xdUser] user dashboards based on the ordinals and fixes the ordinal gaps (if any).
         * [xdPreservedOrder], if given, is put at its own ordinal (or at the end if that is out of range).
         *
         * Note: This must run in a transaction
         */
        fun normalizeOrder(xdUser: XdBaseUser, xdPreservedOrder: XdUserDashboard?) =
            xdUser.dashboards.exclude(xdPreservedOrder).sortedBy(XdUserDashboard::ordinal).toMutableList().apply {
                xdPreservedOrder?.let {
                    it.ordinal.let { fixedOrdinal ->
                        if (fixedOrdinal !in 0..size) {
                            this.add(it)
                        } else {
                            this.add(fixedOrdinal, it)
                        }
                    }
                }
            }.forEachIndexed { index, userDashboard -> userDashboard.ordinal = index }

        /**
         * Sorts [xdUser] user dashboards based on the order of [xdDashboards], followed by the
         * remaining ones by their ordinals, and fixes the ordinals of them
         *
         * Note: This must run in a transaction
         */
        fun order(xdUser: XdBaseUser, xdDashboards: List<XdDashboard>) {
            val orderedUserDashboards = mutableListOf<XdUserDashboard>()
            xdDashboards.forEach {
                // Dashboards the user has no row for are skipped, and a dashboard listed twice
                // adds the same row twice; its later index wins.
                xdUser.dashboards.firstOrNull(XdUserDashboard::reference.eq(it))?.let { userDashboard ->
                    orderedUserDashboards.add(userDashboard)
                }
            }

            // Excluding the rows already placed keeps each one from getting a second ordinal.
            val otherDashboards = xdUser.dashboards.exclude(queryOf(*orderedUserDashboards.toList().toTypedArray()))
                .sortedBy(XdUserDashboard::ordinal).toMutableList()

            (orderedUserDashboards + otherDashboards).forEachIndexed { index, userDashboard ->
                userDashboard.ordinal = index
            }
        }
    }

    var reference: XdDashboard by xdParent(XdDashboard::userDashboards)
    /**
     * Deleting the user cascades to this row, while deleting this row only clears the link.
     */
    var user: XdBaseUser by xdLink1(
        XdBaseUser::dashboards,
        onDelete = OnDeletePolicy.CLEAR,
        onTargetDelete = OnDeletePolicy.CASCADE
    )
    /**
     * Nullable, so a row may have no favorite value at all, unlike false.
     */
    var favorite: Boolean? by xdNullableBooleanProp()
    var ordinal by xdRequiredIntProp()
}
