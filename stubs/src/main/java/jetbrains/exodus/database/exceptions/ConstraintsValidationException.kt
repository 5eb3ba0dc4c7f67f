// Stand-in for the entity store library's ConstraintsValidationException: a flush refused for one or more broken constraints.
package jetbrains.exodus.database.exceptions

import jetbrains.exodus.ExodusException

class ConstraintsValidationException(val causes: Set<DataIntegrityViolationException>) :
    ExodusException(causes.joinToString("\n") { it.message ?: it.javaClass.simpleName }) {
    constructor(vararg causes: DataIntegrityViolationException) : this(causes.toSet())
}
