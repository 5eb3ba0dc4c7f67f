package jetbrains.jetpass.hub2hub.dnq

import jetbrains.jetpass.dao.api.DataAccessException

/** A hub-to-hub import that cannot be made or changed now. */
class MigrationException(message: String) : DataAccessException(CODE, message) {
    companion object {
        /**
         * Every such error carries this code, whatever its message.
         */
        const val CODE = "migration-error"

        fun unfinishedExists() = MigrationException("Another import is in progress")
    }
}
