// Stand-in for the entity store library's PersistentEntityStoreConfig: settings of a store.
package jetbrains.exodus.entitystore;

public class PersistentEntityStoreConfig {
    private int maxInPlaceBlobSize = 10000;
    private boolean refactoringSkipAll;
    private boolean managementEnabled = true;

    /** Blobs up to this size are kept with the entity; the stand-in keeps every blob there. */
    public int getMaxInPlaceBlobSize() {
        return maxInPlaceBlobSize;
    }

    public void setMaxInPlaceBlobSize(int value) {
        maxInPlaceBlobSize = value;
    }

    // The stand-in has no refactorings to run on open and no management beans; these settings are only kept.
    public PersistentEntityStoreConfig setRefactoringSkipAll(boolean value) {
        refactoringSkipAll = value;
        return this;
    }

    public PersistentEntityStoreConfig setManagementEnabled(boolean value) {
        managementEnabled = value;
        return this;
    }
}
