// Stand-in for the entity store library's EntityOperations: null-safe entity helpers.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity

object EntityOperations {
    @JvmStatic
    fun equals(e1: Any?, e2: Any?): Boolean {
        if (e1 === e2) return true
        if (e1 == null || e2 == null) return false
        if (e1 is Entity && e2 is Entity) return e1.id == e2.id && !isRemoved(e1) && !isRemoved(e2)
        return e1 == e2
    }

    @JvmStatic
    fun isRemoved(entity: Entity?): Boolean = entity == null || entity is TransientEntity && entity.isRemoved

    @JvmStatic
    fun remove(entity: Entity?) {
        if (entity != null && !isRemoved(entity)) entity.delete()
    }
}
