// Stand-in for the entity store library's AssociationEndCardinality: how many targets a link end holds.
package jetbrains.exodus.query.metadata

enum class AssociationEndCardinality(val isMultiple: Boolean, val isRequired: Boolean) {
    _0_1(false, false), _1(false, true), _0_n(true, false), _1_n(true, true)
}
