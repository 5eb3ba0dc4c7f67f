/*
 * Sorts a list topologically by depth-first search, starting walks in the list's own order, so
 * each element comes after every element it is lessThan; equal duplicates appear once and a cycle
 * throws.
 */
package jetbrains.jetpass.rest.api.serialization.impl

fun <I> List<I>.topologicalSort(lessThan: (I, I) -> Boolean): List<I> {
    // For each element, the other elements it is less than; these are placed before it in the result.
    val partialOrder = sortedBy { it.toString() }
        .associateWithTo(LinkedHashMap()) { element ->
            filter { other -> element != other && lessThan(element, other) }
        }

    val trace = LinkedHashSet<I>()
    val order = LinkedHashSet<I>()
    this.forEach {
        addSubGraph(order, it, partialOrder, trace)
    }
    return order.toList()
}

private fun <I> addSubGraph(
    order: LinkedHashSet<I>,
    element: I,
    partialOrder: Map<I, List<I>>,
    trace: MutableSet<I>
) {
    // trace is the current recursion path, so meeting an element already on it means lessThan
    // forms a cycle and require throws IllegalArgumentException.
    require(!trace.contains(element)) { "JSON serializers cycle: $trace" }
    trace.add(element)
    if (!order.contains(element)) {
        partialOrder[element]?.forEach {
            addSubGraph(order, it, partialOrder, trace)
        }
        order.add(element)
    }
    trace.remove(element)
}
