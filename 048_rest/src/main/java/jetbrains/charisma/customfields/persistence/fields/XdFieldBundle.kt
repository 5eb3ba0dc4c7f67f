package jetbrains.charisma.customfields.persistence.fields

import jetbrains.exodus.entitystore.Entity

/** A bundle that holds values of its own (enums, states, versions, builds, owned values), unlike a user bundle. */
abstract class XdFieldBundle<T : XdField>(entity: Entity) : XdBundle<T>(entity)
