/*
 * Serves the logged-in user's agile profile as a single root REST entity under the
 * agileUserProfile path. Each get builds a new wrapper around the stored profile, and reading the
 * entity runs inside a read-write transaction.
 */
package jetbrains.youtrack.agile.rest

import javax.ws.rs.Path

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.SingletonRootEntityResource
import jetbrains.youtrack.gaprest.filters.ReadWriteTransactional

import kotlin.reflect.KClass

@Path("agileUserProfile")
class AgileProfileResource : SingletonRootEntityResource<AgileUserProfile>, DelegateBasedSubResourceGetter<AgileUserProfile> {
    override val baseType: KClass<out AgileUserProfile>
        get() = AgileUserProfile::class

    override fun doGet(): AgileUserProfile {
        // Each call wraps whatever the profile service returns for the current user, and the
        // wrapper's delegates later dereference that profile with !!.
        return AgileUserProfile(agileProfileService.getProfile(xdLoggedInUser))
    }

    @ReadWriteTransactional
    override fun getEntity(): Entity = super<SingletonRootEntityResource>.getEntity()
}
