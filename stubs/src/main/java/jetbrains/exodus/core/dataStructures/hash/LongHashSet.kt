// Stand-in for the entity store library's LongHashSet: a hash set of longs.
package jetbrains.exodus.core.dataStructures.hash

class LongHashSet : java.util.HashSet<Long>()
