/*
 * String names of built-in operations, with separate OWN variants of read, update and delete.
 */
package jetbrains.jetpass.service.api.builtin

object BuiltinOperation {
    val CREATE = "CREATE"
    val READ_BASIC = "READ BASIC"
    val READ = "READ"
    val UPDATE = "UPDATE"
    val DELETE = "DELETE"

    val READ_OWN = "READ OWN"
    val UPDATE_OWN = "UPDATE OWN"
    val DELETE_OWN = "DELETE OWN"
}
