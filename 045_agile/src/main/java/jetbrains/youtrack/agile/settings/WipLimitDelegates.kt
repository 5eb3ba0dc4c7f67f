package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.Delegate
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.nullableDelegate

/** A bound of a WIP limit: a whole number that may be unset, kept in the stored limit under the property's name. */
internal fun DelegateProvider<*>.wip_limit_integer_nullable(): Delegate<Entity, Int?> = nullableDelegate<Int> { null }
