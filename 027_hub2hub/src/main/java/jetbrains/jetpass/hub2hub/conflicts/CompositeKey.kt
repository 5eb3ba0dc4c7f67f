/*
 * Pairs a parent key and a child key, printing them as parent:child.
 */
package jetbrains.jetpass.hub2hub.conflicts

class CompositeKey(val parentKey: String, val childKey: String) {
    override fun toString() = "$parentKey:$childKey"
}
