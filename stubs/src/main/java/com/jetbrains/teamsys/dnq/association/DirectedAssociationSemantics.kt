// Stand-in for the entity store library's DirectedAssociationSemantics: changes to one-way links by name.
package com.jetbrains.teamsys.dnq.association

import jetbrains.exodus.entitystore.Entity

object DirectedAssociationSemantics {
    @JvmStatic
    fun removeToMany(source: Entity?, linkName: String, target: Entity?) {
        if (source != null && target != null) source.deleteLink(linkName, target)
    }
}
