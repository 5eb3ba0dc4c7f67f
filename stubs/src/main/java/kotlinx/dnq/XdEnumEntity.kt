// Stand-in for the entity store library's XdEnumEntity: an entity that is one constant of an enum entity type.
package kotlinx.dnq

import jetbrains.exodus.entitystore.Entity

abstract class XdEnumEntity(entity: Entity) : XdEntity(entity) {
    val name: String get() = entity.getProperty(ENUM_CONST_NAME_FIELD) as String

    companion object {
        const val ENUM_CONST_NAME_FIELD = "__ENUM_CONST_NAME__"
    }
}
