/*
 * Gives every XdUser a required agileProfile property backed by one shared link delegate that is
 * bound to XdAgileUserProfile::owner.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1

/**
 * Both FAIL policies make deleting the user or the profile fail while this link still joins them.
 */
private val agileProfileDelegate = xdLink1(XdAgileUserProfile::owner,
        onDelete = OnDeletePolicy.FAIL,
        onTargetDelete = OnDeletePolicy.FAIL).provideDelegate(null, XdUser::agileProfile)

var XdUser.agileProfile: XdAgileUserProfile
    get() = agileProfileDelegate.getValue(this, XdUser::agileProfile)
    set(value) = agileProfileDelegate.setValue(this, XdUser::agileProfile, value)
