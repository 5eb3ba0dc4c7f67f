// Stand-in for the entity store library's IncomingLinkViolation: live entities that link to an entity being deleted.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.entitystore.Entity

class IncomingLinkViolation(val linkName: String) {
    val entitiesCausedViolation = ArrayList<Entity>()
    val messages = ArrayList<String>()

    fun createPerTypeErrorMessage(): List<String> =
        if (messages.isNotEmpty()) messages.distinct()
        else listOf("${entitiesCausedViolation.size} entities link to it by '$linkName'")
}
