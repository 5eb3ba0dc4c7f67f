/*
 * Serves a fixed entity as JSON: doGet returns the value passed to the constructor.
 */
package jetbrains.gap.resource.components.impl

import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EntityGetter

@Produces(MediaType.APPLICATION_JSON)
open class ReadOnlyEntity<Type : Entity> constructor(val value: Type) : EntityGetter<Type> {
    override fun doGet() = this.value
}
