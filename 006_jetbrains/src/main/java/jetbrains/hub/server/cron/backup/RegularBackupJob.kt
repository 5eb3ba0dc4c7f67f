/*
 * Backs up the hub's database on a cron schedule taken from the stored backup settings. schedule
 * reads the expression in a transaction and hands the job to the hub scheduler under a fixed name,
 * so scheduling again replaces the earlier job. backup first claims the run through
 * XdBackupSettings.start, and write releases it through finish even when writing fails. After each
 * archive is written, the backups beyond the kept count are deleted.
 */
package jetbrains.hub.server.cron.backup

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import javax.servlet.ServletContext
import jetbrains.hub.server.cron.CronJobLifecycle
import jetbrains.hub.server.cron.HubScheduler
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.bean.JetPassMainAppImpl
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdBackupSettings
import mu.KLogging
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.springframework.scheduling.support.CronTrigger

/** Backs the database up into the backup folder on the schedule of the backup settings, keeping as many backups as they say. */
object RegularBackupJob : CronJobLifecycle, KLogging() {
    private const val NAME = "regularBackup"
    private val jetPass by SpringUtils.bean<JetPassMainAppImpl>()

    override fun schedule(scheduler: HubScheduler, context: ServletContext) {
        // With no stored expression, the method returns without scheduling anything.
        val cron = legacyTransactional { XdBackupSettings.instance.cronExpression } ?: return
        try {
            scheduler.schedule(NAME, CronTrigger(cron)) { backup() }
        } catch (e: IllegalArgumentException) {
            logger.warn { "Regular backup is not scheduled: ${e.message}" }
        }
    }

    override fun unschedule(scheduler: HubScheduler, context: ServletContext) = scheduler.unschedule(NAME)

    /** Writes one backup as a tar.gz archive of the database folder; null when a backup runs already. */
    fun backup(): File? = if (XdBackupSettings.start()) write() else null

    /** Writes the backup that [XdBackupSettings.start] has begun, and finishes it. */
    fun write(): File {
        try {
            // The settings are read in one short transaction and copied out, so the archive is
            // written outside it. A missing prefix becomes empty.
            val (folder, prefix, keep) = legacyTransactional { XdBackupSettings.instance.run { Triple(File(resolvedBackupFolder), namePrefix ?: "", countToKeep) } }
            folder.mkdirs()
            // The timestamp goes down to the second, so the names sort by time: the prefix, then
            // year-month-day-hour-minute-second, then ".tar.gz".
            val file = File(folder, prefix + SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(Date()) + ".tar.gz")
            val database = jetPass.databaseDirectory
            TarArchiveOutputStream(GzipCompressorOutputStream(file.outputStream())).use { tar ->
                database.walkTopDown().filter { it.isFile }.forEach { f ->
                    tar.putArchiveEntry(tar.createArchiveEntry(f, f.relativeTo(database).path))
                    f.inputStream().use { it.copyTo(tar) }
                    tar.closeArchiveEntry()
                }
            }
            logger.info { "Database backed up to $file" }
            // Skipped when keep is zero or less, so every backup is kept. Otherwise the first keep
            // entries in listBackups' order stay and the rest are deleted; with keep 3 and five
            // listed, the last two go.
            if (keep > 0) legacyTransactional { XdBackupSettings.instance.listBackups() }.drop(keep).forEach { it.delete() }
            return file
        } finally {
            // Runs after success and after failure alike, so the mark set by start is always
            // cleared and a later backup can begin.
            XdBackupSettings.finish()
        }
    }
}
