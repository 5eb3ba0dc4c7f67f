// Stand-in for the entity store library's Pair: an immutable pair of values.
package jetbrains.exodus.core.dataStructures

data class Pair<F, S>(val first: F, val second: S)
