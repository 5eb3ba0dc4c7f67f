// Part of the stand-in for the entity store library's model: what a property delegate declares, kept by
// XdModel per entity class to build the model's metadata.
package kotlinx.dnq.simple

import jetbrains.exodus.query.metadata.AssociationEndCardinality
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlin.reflect.KProperty1

sealed class XdPropertyMeta {
    abstract val dbName: String
}

class XdSimplePropertyMeta(
    override val dbName: String,
    val typeName: String,
    val required: Boolean,
    val unique: Boolean,
    /** Checks of a new value; each gives an error message or null. */
    val constraints: List<(Any?) -> String?>
) : XdPropertyMeta()

class XdLinkMeta(
    override val dbName: String,
    val targetType: () -> XdEntityType<*>,
    val cardinality: AssociationEndCardinality,
    val oppositeProperty: KProperty1<*, *>?,
    val isParentEnd: Boolean,
    val isChildEnd: Boolean,
    val onDelete: OnDeletePolicy,
    val onTargetDelete: OnDeletePolicy
) : XdPropertyMeta()
