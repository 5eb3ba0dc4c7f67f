/*
 * Keeps one optional, trimmed folder setting, and reset clears it.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdStringProp

/** Where the databases of other hubs are unpacked for import. */
class XdImportSettings(entity: Entity) : XdSettings(entity, TYPE) {
    companion object : XdSingletonSettingsEntityType<XdImportSettings>("JPImportSettings") {
        override val TYPE = "import"
        const val DEFAULT_IMPORT_FOLDER = "import"
    }

    var backupDir by xdStringProp(trimmed = true)

    /**
     * Passes the stored folder, or "import" when it is unset (always so after reset), to
     * resolveFolder and returns the absolute path.
     */
    val resolvedImportFolder: String
        get() = resolveFolder(backupDir ?: DEFAULT_IMPORT_FOLDER).absolutePath

    override fun reset() {
        backupDir = null
    }
}
