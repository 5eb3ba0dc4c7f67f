/*
 * Describes a nested change: a parent's field whose value is another entity that itself changed,
 * with the child field changes carried beneath it. The two factory methods differ only in whether
 * the target's id is kept, and that id decides which entries are matched for merging. Nested
 * entries become a database aggregation change, print as an indented tree and are erased
 * recursively.
 */
package jetbrains.jetpass.userManagement.persistence.event.change

import jetbrains.jetpass.userManagement.persistence.dnq.event.XdAggregationChange
import kotlinx.dnq.XdEntity
import mu.KLogging

class AggregationChangeData(
  fieldName: String,
  val targetID: String?,
  fieldType: String?,
  descriptors: Iterable<FieldChangeData>
) : FieldChangeData(fieldName, fieldType) {
  /**
   * Duplicate child changes collapse into one here.
   */
  val children = descriptors.toSet()

  companion object : KLogging() {
    private const val serialVersionUID = 42L

    @JvmStatic fun scalar(
      fieldName: String,
      target: XdEntity,
      descriptors: Iterable<FieldChangeData>
    ): AggregationChangeData {
      return AggregationChangeData(fieldName, null, target.entity.type, descriptors)
    }

    @JvmStatic fun vector(
      fieldName: String,
      target: XdEntity,
      descriptors: Iterable<FieldChangeData>
    ): AggregationChangeData {
      return AggregationChangeData(fieldName, target.entityId.toString(), target.entity.type, descriptors)
    }
  }

  override fun createFieldChange(): XdAggregationChange {
    val descriptors = children.map { it.createFieldChange() }
    return XdAggregationChange.new(fieldName, descriptors)
  }

  /**
   * A scalar change keys on the field alone, and a vector one on target id and field: for example,
   * id "7" and field "roles" give "7:roles".
   */
  override val mergeID get() = targetID?.let { "$it:$fieldName" } ?: fieldName

  /**
   * Two aggregations merge their children recursively. Against any other kind of change, this one
   * wins unchanged.
   */
  override fun merge(that: FieldChangeData): FieldChangeData =
    if (that is AggregationChangeData) {
      logger.debug { "Found conflicting field change $fieldName. Aggregation vs Aggregation -> Merge" }
      AggregationChangeData(
        fieldName,
        targetID,
        fieldType,
        FieldChangeData.mergeRecursively(children.asSequence(), that.children.asSequence())
      )
    } else if (that is LinkChangeData) {
      logger.debug { "Found conflicting field change $fieldName. Aggregation vs Link -> Aggregation" }
      this
    } else {
      this
    }

  override fun <A : Appendable> print(appendable: A, indent: Int): A =
    super.print(appendable, indent).apply {
      children.forEach {
        append('\n')
        it.print(this, indent + 1)
      }
    }

  override fun erase(eraseValue: (Comparable<*>) -> Comparable<*>) =
    AggregationChangeData(fieldName, targetID, fieldType, children.map { it.erase(eraseValue) })
}
