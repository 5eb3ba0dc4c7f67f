// Stand-in for the entity store library's ReadonlyTransactionException: a write in a read-only transaction.
package jetbrains.exodus.env

import jetbrains.exodus.ExodusException

class ReadonlyTransactionException @JvmOverloads constructor(message: String = "Can't write in a read-only transaction") : ExodusException(message)
