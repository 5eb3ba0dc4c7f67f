// Stand-in for the entity store library's StoreTransactionalComputable: work that computes a value in a transaction.
package jetbrains.exodus.entitystore

fun interface StoreTransactionalComputable<T> {
    fun compute(txn: StoreTransaction): T
}
