/*
 * Backs a per-user favorite flag on Agile, keeping it in the logged-in user's agile profile, not
 * on the board itself.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.youtrack.agile.rest.agileProfileService
import kotlin.reflect.KProperty
import kotlinx.dnq.query.contains

internal class FavoriteDelegate : PropertyDelegate<Agile, Boolean>() {
    public override fun getValue(thisRef: Agile, property: KProperty<*>): Boolean {
        // Returns true only when the current user's favoriteAgileBoards contains this board's
        // xdEntity, so the same board can read differently for different users.
        return agileProfileService.getProfile(xdLoggedInUser).favoriteAgileBoards.contains(thisRef.xdEntity)
    }

    public override fun setValue(thisRef: Agile, property: KProperty<*>, value: Boolean) {
        // Writes to the logged-in user's profile, passing the flag to setFavoriteAgileBoard
        // unchanged.
        agileProfileService.getProfile(xdLoggedInUser).setFavoriteAgileBoard(thisRef.xdEntity, value)
    }
}
