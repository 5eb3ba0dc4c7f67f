package jetbrains.jetpass.userManagement.persistence

import jetbrains.jetpass.dao.api.DataAccessException

/** A password restore or invite code that is unknown, expired or used up. */
class PasswordRestoreException(message: String) : DataAccessException(CODE, message) {
    companion object {
        /**
         * The error code callers see, the same for every case of this exception.
         */
        const val CODE = "password-restore-error"
    }
}
