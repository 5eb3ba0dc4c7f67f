/*
 * Rewrites a field change so that chosen fields have their values replaced. Names in erasedValues
 * are erased directly. Aggregation fields listed in nestedErasers are rebuilt with each child
 * passed through that field's own Eraser, recursively.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.event.change.AggregationChangeData
import jetbrains.jetpass.userManagement.persistence.event.change.FieldChangeData

internal class Eraser(
        val erasedValues: Set<String>,
        val nestedErasers: Map<String, Eraser>
) {
    fun erase(change: FieldChangeData, eraseValue: (Comparable<*>) -> Comparable<*>): FieldChangeData {
        // The nested check comes first, so an aggregation field named in both collections is
        // recursed into rather than erased whole.
        if (change is AggregationChangeData && nestedErasers.containsKey(change.fieldName)) {
            return eraseNested(change, eraseValue)
        }
        return if (erasedValues.contains(change.fieldName)) {
            change.erase(eraseValue)
        } else change
    }

    fun eraseNested(aggregation: AggregationChangeData, eraseValue: (Comparable<*>) -> Comparable<*>): AggregationChangeData {
        val nestedEraser = nestedErasers[aggregation.fieldName]
        if (nestedEraser != null) {
            return AggregationChangeData(aggregation.fieldName, aggregation.targetID, aggregation.fieldType, aggregation.children.map { nestedEraser.erase(it, eraseValue) })
        }
        // Reached only when no nested eraser is registered for the field, in which case the
        // aggregation is returned unchanged.
        return aggregation
    }
}
