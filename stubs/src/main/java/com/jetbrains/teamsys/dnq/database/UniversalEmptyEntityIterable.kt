// Stand-in for the entity store library's UniversalEmptyEntityIterable: the shared empty result.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.entitystore.iterate.EntityIterableBase

class UniversalEmptyEntityIterable private constructor() : EntityIterableBase({ emptyList() }) {
    companion object {
        @JvmField
        val INSTANCE = UniversalEmptyEntityIterable()
    }
}
