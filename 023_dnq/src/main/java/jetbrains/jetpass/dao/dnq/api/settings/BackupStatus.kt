/*
 * Reports backup state for a settings entity. It tells whether a backup is running and lists the
 * saved backup files, each shown as its file name and last-modified time.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import java.io.File
import java.util.Calendar

import jetbrains.jetpass.api.settings.BackupSettings
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdBackupSettings

class BackupStatus(private val settings: XdBackupSettings) : BackupSettings.Status {

    override fun isInProgress(): Boolean {
        return XdBackupSettings.isInProgress()
    }

    override fun getSavedData(): Iterable<BackupSettings.Data>? {
        // Only the listing runs inside the transaction; the files are converted after it returns.
        val backups = legacyTransactional {
            settings.listBackups()
        }
        return backups.map { toData(it) }
    }

    private fun toData(file: File): BackupSettings.Data {
        return object : BackupSettings.Data {
            override fun getName(): String {
                return file.name
            }

            override fun getTimestamp(): Calendar {
                // lastModified() gives milliseconds, set on a calendar in the default time zone; a
                // missing file gives 0.
                return Calendar.getInstance().let { it.timeInMillis = file.lastModified(); it }
            }

        }
    }

}
