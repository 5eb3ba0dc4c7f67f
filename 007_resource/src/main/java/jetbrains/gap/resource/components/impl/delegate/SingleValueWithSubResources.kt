/*
 * Adds delegate-based sub-resource lookup to a single fixed entity resource; the map and
 * single-value factory lookups return this for Entity values.
 */
package jetbrains.gap.resource.components.impl.delegate

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.SingleValueResource

open class SingleValueWithSubResources<Type : Entity>(entity: Type) : SingleValueResource<Type>(entity), DelegateBasedSubResourceGetter<Type>
