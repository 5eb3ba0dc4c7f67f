package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/** When and where the database is backed up, how many backups are kept and how they are packed. */
class XdBackupSettings(entity: Entity) : XdSettings(entity, TYPE) {
    companion object : XdSingletonSettingsEntityType<XdBackupSettings>("JPBackupSettings") {
        override val TYPE = "backup"
        const val HUB_BACKUP_FOLDER_NAME = "backups"
        const val DEFAULT_ARCHIVE_TYPE = "TAR_GZ"

        /**
         * Held in memory for this process only, not stored, so it starts false again after a
         * restart.
         */
        private val inProgress = AtomicBoolean(false)

        /** Whether a backup is being written now. */
        fun isInProgress(): Boolean = inProgress.get()

        /** Marks a backup as started; false when one is running already. */
        fun start(): Boolean = inProgress.compareAndSet(false, true)

        /**
         * Must follow every start() that returned true, even when the backup fails; otherwise no
         * later backup can start.
         */
        fun finish() = inProgress.set(false)
    }

    var namePrefix by xdStringProp()
    var backupFolder by xdRequiredStringProp(trimmed = true)
    var archiveType by xdStringProp()
    var cronExpression by xdStringProp()
    var countToKeep by xdIntProp()

    /** The folder as an absolute path: a relative one is under the hub's data folder. */
    val resolvedBackupFolder: String
        get() = resolveFolder(backupFolder.ifEmpty { HUB_BACKUP_FOLDER_NAME }).absolutePath

    /** The backup files in the backup folder (those named with the prefix, when one is set), newest first. */
    fun listBackups(): List<File> =
        (File(resolvedBackupFolder).listFiles() ?: emptyArray())
            .filter { it.isFile && it.name.startsWith(namePrefix ?: "") }
            .sortedByDescending { it.lastModified() }

    override fun reset() {
        namePrefix = null
        // Reset stores the absolute default folder; an empty folder read later also falls back to
        // the default name.
        backupFolder = resolveFolder(HUB_BACKUP_FOLDER_NAME).absolutePath
        archiveType = DEFAULT_ARCHIVE_TYPE
        cronExpression = null
        countToKeep = 0
    }
}

/** A folder setting made absolute: a relative one is under the data folder (system property "hub.data.dir", else the working folder). */
internal fun resolveFolder(path: String): File =
    File(path).takeIf { it.isAbsolute } ?: File(System.getProperty("hub.data.dir") ?: ".", path)
