package jetbrains.charisma.main

fun isEmpty(iterable: Iterable<*>?): Boolean = iterable == null || !iterable.iterator().hasNext()

fun Iterable<*>?.isNotEmpty(): Boolean = !isEmpty(this)
