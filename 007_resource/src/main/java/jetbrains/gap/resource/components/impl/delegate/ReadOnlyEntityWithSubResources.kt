/*
 * Joins ReadOnlyEntity with DelegateBasedSubResourceGetter for one wrapped value, adding no
 * members; the sequence resources use it to wrap elements.
 */
package jetbrains.gap.resource.components.impl.delegate

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.ReadOnlyEntity

open class ReadOnlyEntityWithSubResources<Type : Entity>(value: Type) : ReadOnlyEntity<Type>(value), DelegateBasedSubResourceGetter<Type>
