/*
 * Exposes stored backup settings through the BackupSettings interface. Each getter reads one
 * property of the wrapped xd entity inside legacyTransactional. isDatabaseReadonly instead asks
 * the entity store's environment.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.api.settings.BackupSettings
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdBackupSettings

class JetPassBackupSettings(settings: XdBackupSettings, container: JetPassDAOContainer) : JetPassSettings<XdBackupSettings>(settings, container), BackupSettings {
    override fun getNamePrefix(): String? {
        return legacyTransactional {
            xd.namePrefix
        }
    }

    override fun getBackupFolder(): String {
        return legacyTransactional {
            xd.backupFolder
        }
    }

    fun getResolvedBackupFolder(): String? {
        return legacyTransactional {
            xd.resolvedBackupFolder
        }
    }

    override fun getArchiveType() = legacyTransactional {
        // The stored archiveType is mapped through ArchiveType.getType, and the enum constant's
        // name is returned.
        BackupSettings.ArchiveType.getType(xd.archiveType).name
    }

    override fun getStatus(): BackupStatus {
        return legacyTransactional {
            // Only the construction runs in this transaction; the status methods open their own
            // when called.
            return@legacyTransactional BackupStatus(xd)
        }
    }

    override fun isDatabaseReadonly(): Boolean {
        // Read from the store's environment configuration, not from the entity, so no transaction
        // is opened.
        return persistentEntityStore.environment.environmentConfig.envIsReadonly
    }

    override fun getCronExpression(): String? {
        return legacyTransactional {
            xd.cronExpression
        }
    }

    override fun getCountToKeep(): Int {
        return legacyTransactional {
            xd.countToKeep
        }
    }
}
