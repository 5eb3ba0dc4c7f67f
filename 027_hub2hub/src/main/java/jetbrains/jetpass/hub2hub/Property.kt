package jetbrains.jetpass.hub2hub

/** A named value of an entity, as the import compares and shows it. */
data class Property(val name: String, val value: Comparable<*>)
