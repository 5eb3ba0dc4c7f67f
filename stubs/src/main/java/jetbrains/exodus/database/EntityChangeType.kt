// Stand-in for the entity store library's EntityChangeType: how a flush changed an entity.
package jetbrains.exodus.database

enum class EntityChangeType { ADD, UPDATE, REMOVE }
