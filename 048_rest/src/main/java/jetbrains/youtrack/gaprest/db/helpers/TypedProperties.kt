package jetbrains.youtrack.gaprest.db.helpers

import jetbrains.gap.resource.metadata.Delegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdEntity
import kotlin.reflect.KMutableProperty1

/** A property kept in the given property of the typed stored entity (for `delegate { stored(...) }`). */
@Suppress("UNCHECKED_CAST")
fun <Self : DatabaseEntity, Target> stored(property: KMutableProperty1<out XdEntity, *>): Delegate<Self, Target> =
        DatabaseEntity.TypedProperty(property as KMutableProperty1<XdEntity, Any?>)
