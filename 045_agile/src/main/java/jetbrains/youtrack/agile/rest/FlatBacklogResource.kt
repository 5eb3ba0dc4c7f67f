/*
 * Serves an agile board's backlog as JSON by reusing the subscribing backlog tree resource with
 * its flag set to true.
 */
package jetbrains.youtrack.agile.rest

import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.agile.settings.Agile

@Produces(MediaType.APPLICATION_JSON)
open class FlatBacklogResource(agile: Agile) : SubscribingBacklogTreeResource(agile, true), Resource<Entity>
