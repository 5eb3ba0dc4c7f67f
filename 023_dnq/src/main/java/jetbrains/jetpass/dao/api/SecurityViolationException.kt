package jetbrains.jetpass.dao.api

/**
 * An operation the current user may not perform.
 */
open class SecurityViolationException(code: String, message: String?) : DataAccessException(code, message) {

    companion object {
        const val OLD_PASSWORD_MISMATCH = "old-password-mismatch"
        const val RESTRICTED_OPERATION = "restricted-operation"

        fun oldPasswordMismatch(login: String?): SecurityViolationException =
            SecurityViolationException(OLD_PASSWORD_MISMATCH, "The old password of [$login] does not match")

        /**
         * The entity keys name the item, e.g. its login or name; they are empty when no item is known.
         */
        fun restrictedOperation(operation: String, apiType: Class<*>?, entityKeys: Map<String, *>): SecurityViolationException {
            // A null type reads as "item".
            val type = apiType?.simpleName ?: "item"
            // For example, {login: bob} gives " [login: bob]", so the message reads "Operation
            // [delete] on User [login: bob] is not permitted". Empty keys leave the item out.
            val item = if (entityKeys.isEmpty()) "" else " " + entityKeys.entries.joinToString(", ", "[", "]") { "${it.key}: ${it.value}" }
            return SecurityViolationException(RESTRICTED_OPERATION, "Operation [$operation] on $type$item is not permitted")
        }
    }
}
