// Stand-in for the entity store library's SimplePropertyMetaDataImpl: a property of a simple value type
// with its constraints (required, unique).
package jetbrains.exodus.query.metadata

class SimplePropertyMetaDataImpl(
    override val name: String,
    val primitiveTypeName: String?,
    val isRequired: Boolean = false,
    val isUnique: Boolean = false
) : PropertyMetaData
