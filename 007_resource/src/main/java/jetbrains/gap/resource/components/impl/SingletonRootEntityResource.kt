/*
 * Combines the entity getter and updater contracts into one type, adding no members of its own.
 */
package jetbrains.gap.resource.components.impl

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EntityGetter
import jetbrains.gap.resource.components.EntityUpdater

interface SingletonRootEntityResource<Type : Entity> : EntityGetter<Type>, EntityUpdater<Type>
