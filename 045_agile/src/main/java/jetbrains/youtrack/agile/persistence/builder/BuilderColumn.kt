/*
 * Column spec holding one or more names plus optional min and max; a single name is wrapped in a
 * list.
 */
package jetbrains.youtrack.agile.persistence.builder

class BuilderColumn(
    val names: Collection<String>,
    val min: Int? = null,
    val max: Int? = null
) {
    constructor(name: String, min: Int? = null, max: Int? = null) : this(listOf(name), min, max)
}
