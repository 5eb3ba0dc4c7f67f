// Stand-in for the entity store library's link delegates declared in the link package.
@file:JvmName("LinkFunctions")
package kotlinx.dnq.link

import kotlinx.dnq.XdEntity
import kotlin.reflect.KProperty1

fun <R : XdEntity, T : XdEntity> xdChild0_1(oppositeLink: KProperty1<T, R?>, dbPropertyName: String? = null) =
    kotlinx.dnq.xdChild0_1(oppositeLink, dbPropertyName)

/** A child's parent, whose child link holds one. */
fun <R : XdEntity, T : XdEntity> xdParent_opposite_single(oppositeLink: KProperty1<T, R?>, dbPropertyName: String? = null) =
    kotlinx.dnq.xdParent(oppositeLink, dbPropertyName)
