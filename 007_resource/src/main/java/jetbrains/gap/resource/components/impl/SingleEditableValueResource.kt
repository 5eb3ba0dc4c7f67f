/*
 * Combines SingleValueResource's single-value handling with the EntityRemover and EntityReplacer
 * roles as a JSON resource; having no body, it leaves those interfaces' requirements to
 * subclasses.
 */
package jetbrains.gap.resource.components.impl

import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EntityRemover
import jetbrains.gap.resource.components.EntityReplacer

@Produces(MediaType.APPLICATION_JSON)
abstract class SingleEditableValueResource<Type : Entity> constructor(value: Type)
: SingleValueResource<Type>(value), EntityRemover<Type>, EntityReplacer<Type>
