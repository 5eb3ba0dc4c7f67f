// Stand-in for the entity store library's PropertyMetaData: a property of an entity type.
package jetbrains.exodus.query.metadata

interface PropertyMetaData {
    val name: String
}
