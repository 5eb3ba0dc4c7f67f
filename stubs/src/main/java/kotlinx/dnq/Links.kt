// Stand-in for the entity store library's link delegates: xdLink* (one-way, or two-way when given the
// opposite property), xdChild*/xdChildren* on a parent and xdParent on a child.
@file:JvmName("Links")
package kotlinx.dnq

import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.link.XdLink
import kotlinx.dnq.link.XdToManyLink
import kotlinx.dnq.link.XdToOneLink
import kotlinx.dnq.link.XdToOneRequiredLink
import kotlinx.dnq.query.XdMutableQuery
import kotlin.reflect.KProperty1

private val FAIL = OnDeletePolicy.FAIL

// ---- one-way

fun <R : XdEntity, T : XdEntity> xdLink0_1(entityType: XdEntityType<T>, dbPropertyName: String? = null,
    onDelete: OnDeletePolicy = FAIL, onTargetDelete: OnDeletePolicy = FAIL) =
    XdToOneLink<R, T>({ entityType }, dbPropertyName, null, onDelete, onTargetDelete)

fun <R : XdEntity, T : XdEntity> xdLink1(entityType: XdEntityType<T>, dbPropertyName: String? = null,
    onDelete: OnDeletePolicy = FAIL, onTargetDelete: OnDeletePolicy = FAIL) =
    XdToOneRequiredLink<R, T>({ entityType }, dbPropertyName, null, onDelete, onTargetDelete)

fun <R : XdEntity, T : XdEntity> xdLink0_N(entityType: XdEntityType<T>, dbPropertyName: String? = null,
    onDelete: OnDeletePolicy = FAIL, onTargetDelete: OnDeletePolicy = FAIL) =
    XdToManyLink<R, T>({ entityType }, dbPropertyName, null, false, onDelete, onTargetDelete)

fun <R : XdEntity, T : XdEntity> xdLink1_N(entityType: XdEntityType<T>, dbPropertyName: String? = null,
    onDelete: OnDeletePolicy = FAIL, onTargetDelete: OnDeletePolicy = FAIL) =
    XdToManyLink<R, T>({ entityType }, dbPropertyName, null, true, onDelete, onTargetDelete)

// ---- two-way, the opposite end holding one target

@JvmName("xdLink0_1_opposite_single")
fun <R : XdEntity, T : XdEntity> xdLink0_1(oppositeLink: KProperty1<T, R?>, dbPropertyName: String? = null,
    onDelete: OnDeletePolicy = FAIL, onTargetDelete: OnDeletePolicy = FAIL) =
    XdToOneLink<R, T>(XdLink.ownerType(oppositeLink), dbPropertyName, oppositeLink, onDelete, onTargetDelete)

@JvmName("xdLink1_opposite_single")
fun <R : XdEntity, T : XdEntity> xdLink1(oppositeLink: KProperty1<T, R?>, dbPropertyName: String? = null,
    onDelete: OnDeletePolicy = FAIL, onTargetDelete: OnDeletePolicy = FAIL) =
    XdToOneRequiredLink<R, T>(XdLink.ownerType(oppositeLink), dbPropertyName, oppositeLink, onDelete, onTargetDelete)

@JvmName("xdLink0_N_opposite_single")
fun <R : XdEntity, T : XdEntity> xdLink0_N(oppositeLink: KProperty1<T, R?>, dbPropertyName: String? = null,
    onDelete: OnDeletePolicy = FAIL, onTargetDelete: OnDeletePolicy = FAIL) =
    XdToManyLink<R, T>(XdLink.ownerType(oppositeLink), dbPropertyName, oppositeLink, false, onDelete, onTargetDelete)

@JvmName("xdLink1_N_opposite_single")
fun <R : XdEntity, T : XdEntity> xdLink1_N(oppositeLink: KProperty1<T, R?>, dbPropertyName: String? = null,
    onDelete: OnDeletePolicy = FAIL, onTargetDelete: OnDeletePolicy = FAIL) =
    XdToManyLink<R, T>(XdLink.ownerType(oppositeLink), dbPropertyName, oppositeLink, true, onDelete, onTargetDelete)

// ---- two-way, the opposite end holding many targets

@JvmName("xdLink0_1_opposite_multi")
fun <R : XdEntity, T : XdEntity> xdLink0_1(oppositeLink: KProperty1<T, XdMutableQuery<R>>, dbPropertyName: String? = null,
    onDelete: OnDeletePolicy = FAIL, onTargetDelete: OnDeletePolicy = FAIL) =
    XdToOneLink<R, T>(XdLink.ownerType(oppositeLink), dbPropertyName, oppositeLink, onDelete, onTargetDelete)

@JvmName("xdLink1_opposite_multi")
fun <R : XdEntity, T : XdEntity> xdLink1(oppositeLink: KProperty1<T, XdMutableQuery<R>>, dbPropertyName: String? = null,
    onDelete: OnDeletePolicy = FAIL, onTargetDelete: OnDeletePolicy = FAIL) =
    XdToOneRequiredLink<R, T>(XdLink.ownerType(oppositeLink), dbPropertyName, oppositeLink, onDelete, onTargetDelete)

@JvmName("xdLink0_N_opposite_multi")
fun <R : XdEntity, T : XdEntity> xdLink0_N(oppositeLink: KProperty1<T, XdMutableQuery<R>>, dbPropertyName: String? = null,
    dbOppositePropertyName: String? = null, onDelete: OnDeletePolicy = FAIL, onTargetDelete: OnDeletePolicy = FAIL) =
    XdToManyLink<R, T>(XdLink.ownerType(oppositeLink), dbPropertyName, oppositeLink, false, onDelete, onTargetDelete,
        oppositeDbName = dbOppositePropertyName)

@JvmName("xdLink1_N_opposite_multi")
fun <R : XdEntity, T : XdEntity> xdLink1_N(oppositeLink: KProperty1<T, XdMutableQuery<R>>, dbPropertyName: String? = null,
    onDelete: OnDeletePolicy = FAIL, onTargetDelete: OnDeletePolicy = FAIL) =
    XdToManyLink<R, T>(XdLink.ownerType(oppositeLink), dbPropertyName, oppositeLink, true, onDelete, onTargetDelete)

// ---- parent and children

/** A parent's optional single child; the child is deleted with the parent or when replaced. */
fun <R : XdEntity, T : XdEntity> xdChild0_1(oppositeLink: KProperty1<T, R?>, dbPropertyName: String? = null) =
    XdToOneLink<R, T>(XdLink.ownerType(oppositeLink), dbPropertyName, oppositeLink, OnDeletePolicy.CASCADE, OnDeletePolicy.CLEAR, isParentEnd = true)

fun <R : XdEntity, T : XdEntity> xdChild1(oppositeLink: KProperty1<T, R?>, dbPropertyName: String? = null) =
    XdToOneRequiredLink<R, T>(XdLink.ownerType(oppositeLink), dbPropertyName, oppositeLink, OnDeletePolicy.CASCADE, OnDeletePolicy.CLEAR, isParentEnd = true)

fun <R : XdEntity, T : XdEntity> xdChildren0_N(oppositeLink: KProperty1<T, R?>, dbPropertyName: String? = null) =
    XdToManyLink<R, T>(XdLink.ownerType(oppositeLink), dbPropertyName, oppositeLink, false, OnDeletePolicy.CASCADE, OnDeletePolicy.CLEAR, isParentEnd = true)

/** A child's parent, whose children link holds many. */
fun <R : XdEntity, T : XdEntity> xdParent(oppositeLink: KProperty1<T, XdMutableQuery<R>>, dbPropertyName: String? = null) =
    XdToOneRequiredLink<R, T>(XdLink.ownerType(oppositeLink), dbPropertyName, oppositeLink, OnDeletePolicy.CLEAR, OnDeletePolicy.CASCADE, isChildEnd = true)

/** A child's parent, whose child link holds one. */
@JvmName("xdParent_opposite_single")
fun <R : XdEntity, T : XdEntity> xdParent(oppositeLink: KProperty1<T, R?>, dbPropertyName: String? = null) =
    XdToOneRequiredLink<R, T>(XdLink.ownerType(oppositeLink), dbPropertyName, oppositeLink, OnDeletePolicy.CLEAR, OnDeletePolicy.CASCADE, isChildEnd = true)
