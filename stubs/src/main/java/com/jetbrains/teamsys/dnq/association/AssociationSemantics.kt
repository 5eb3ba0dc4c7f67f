// Stand-in for the entity store library's AssociationSemantics: null-safe link reads by name.
package com.jetbrains.teamsys.dnq.association

import jetbrains.exodus.entitystore.Entity

object AssociationSemantics {
    @JvmStatic
    fun <T : Entity> getToOne(entity: Entity?, linkName: String): T? {
        @Suppress("UNCHECKED_CAST")
        return entity?.getLink(linkName) as T?
    }

    @JvmStatic
    fun getToMany(entity: Entity?, linkName: String): Iterable<Entity> = entity?.getLinks(linkName) ?: emptyList()
}
