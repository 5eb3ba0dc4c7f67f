// Stand-in for the entity store library's PropertyConstraintBuilder: collects the checks of a property's value.
package kotlinx.dnq.simple

import kotlinx.dnq.XdEntity

class PropertyConstraintBuilder<R : XdEntity, in T> {
    val constraints = ArrayList<(Any?) -> String?>()

    /** Adds a check; [check] gives an error message for a bad value, or null. */
    fun addConstraint(check: (Any?) -> String?) {
        constraints.add(check)
    }
}
