/*
 * Write error raised when a REST extension has no operation with the requested name. It records
 * both the module type and the operation.
 */
package jetbrains.jetpass.auth.module.dnq.rest

import jetbrains.jetpass.dao.api.DataWriteException

class OperationNotFoundPluginException(val type: String, val operation: String)
    : DataWriteException(OPERATION_NOT_FOUND,
        "Operation [$operation] is not found for the type [$type]") {
    companion object {
        const val OPERATION_NOT_FOUND = "rest-extension-operation-not-found"
    }
}
