// Stand-in for the entity store library's AssociationType: directed, two-ended, or parent-child links.
package jetbrains.exodus.query.metadata

enum class AssociationType { Directed, Undirected, Aggregation }
