// Stand-in for the entity store library's BasePersistentClassImpl: the base of the legacy per-type entity
// classes, one instance per entity type (see DnqUtils.getPersistentClassInstance).
package com.jetbrains.teamsys.dnq.database

open class BasePersistentClassImpl
