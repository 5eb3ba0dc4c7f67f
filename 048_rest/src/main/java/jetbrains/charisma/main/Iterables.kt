package jetbrains.charisma.main

/**
 * Null counts as empty. At most the first element is read.
 */
fun isEmpty(iterable: Iterable<*>?): Boolean = iterable == null || !iterable.iterator().hasNext()

fun Iterable<*>?.isNotEmpty(): Boolean = !isEmpty(this)

/** The number of elements, counted by going through them. */
val Iterable<*>.size: Int get() = count()
