// Stand-in for the entity store library's PersistentEntityStoreConfig: settings of a store.
package jetbrains.exodus.entitystore

class PersistentEntityStoreConfig {
    /** Blobs up to this size are kept with the entity; the stand-in keeps every blob there. */
    var maxInPlaceBlobSize = 10000
    var isRefactoringSkipAll = false
    var isManagementEnabled = true

    fun setRefactoringSkipAll(value: Boolean) = apply { isRefactoringSkipAll = value }
    fun setManagementEnabled(value: Boolean) = apply { isManagementEnabled = value }
}
