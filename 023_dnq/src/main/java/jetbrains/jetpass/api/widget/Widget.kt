package jetbrains.jetpass.api.widget

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.authority.User

/**
 * A dashboard widget installed on the server; archiveId names an uploaded archive not yet stored.
 */
interface Widget : IdItem {
    val key: String
    val version: String
    val isInstalledFromRepository: Boolean
    val owner: User
    val isDisabled: Boolean
    /**
     * Null when no uploaded archive is waiting to be stored.
     */
    val archiveId: String?
}
