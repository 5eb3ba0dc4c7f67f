package jetbrains.jetpass.dao.api

/**
 * An item that was asked for does not exist or may not be read.
 */
open class ItemNotFoundException(message: String?) : DataAccessException(CODE, message) {

    /**
     * For example, ("User", "42") gives "User with id [42] is not found".
     */
    constructor(type: String?, id: String?) : this("$type with id [$id] is not found")

    companion object {
        const val CODE = "item-not-found"
    }
}
