/*
 * Persists a hub-to-hub migration as a DNQ entity holding a UUID, progress, message, remote and
 * admin console URLs, a conflict report and a state link. The state gates every operation: a flush
 * rejects a new migration while another is unfinished, deletion is refused until DONE or FAILED,
 * and executors are handed out only in ANALYSE, RESOLVE or MERGE. The local executor wraps the
 * current web scope's bean container in a transactional executor. The remote one comes from a
 * shared cache that deletion clears. Uploaded data sits in a folder named after the UUID.
 */
package jetbrains.jetpass.hub2hub.dnq

import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.hub2hub.executors.BeanContainerJobExecutor
import jetbrains.jetpass.hub2hub.executors.JobExecutor
import jetbrains.jetpass.hub2hub.executors.TransactionalJobExecutor
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.throwUserConstraintValidationException
import jetbrains.jetpass.userManagement.persistence.dnq.XdBackupSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdImportSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdChild0_1
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.simple.url

import mu.KotlinLogging

import org.apache.commons.io.FileUtils

import webr.framework.controller.WebLocalScope

internal val hubPrincipalManager: HubPrincipalManager by bean()
internal val jobExecutorsCache: JobExecutorsCache by bean()
private val logger = KotlinLogging.logger { }

class XdHubMigration(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdHubMigration>(entityTypeName = "JPHubMigration", storeContainer = SpringStoreContainer) {
        fun create(hubRemoteUrl: String?, adminConsoleUrl: String?): XdHubMigration = new {
            uuid = UUID.randomUUID().toString()
            // Progress starts at -1 and every new migration begins in UPLOAD.
            phaseProgress = -1
            this.hubRemoteUrl = hubRemoteUrl
            this.adminConsoleUrl = adminConsoleUrl
            state = XdHubMigrationState.UPLOAD
        }

        /**
         * Since uuid is unique, at most one entity matches; an unknown uuid gives null.
         */
        fun resolve(uuid: String): XdHubMigration? = all().firstOrNull(XdHubMigration::uuid eq uuid)

    }

    var uuid: String by xdRequiredStringProp(trimmed = true, unique = true)

    var phaseProgress: Int by xdIntProp()

    var message: String? by xdStringProp()

    var hubRemoteUrl: String? by xdStringProp(trimmed = true) { url() }

    var adminConsoleUrl: String? by xdStringProp(trimmed = true) { url() }

    val localUrl: String? get() = XdRoots.rootService.homeUrl

    var highAddress: Long by xdLongProp()

    var report: XdConflictReport? by xdChild0_1(XdConflictReport::migration)

    var state: XdHubMigrationState by xdLink1(XdHubMigrationState)

    override fun beforeFlush() {
        super.beforeFlush()
        // only one unfinished migration may exist at a time
        if (isNew && all().asSequence().filter { !it.isFinished }.minus(this).any()) {
            throw MigrationException.unfinishedExists()
        }
    }

    override fun destructor() {
        if (!isFinished) {
            throwUserConstraintValidationException(this, "Migration is in progress and can't be removed")
        }
        // Whatever the executor cache holds for this migration is dropped before the entity itself
        // is deleted.
        jobExecutorsCache.remove(this)
        super.destructor()
    }

    fun getDatabaseFolder(): File {
        val unpackedFolder = File(XdImportSettings.instance.resolvedImportFolder, uuid)
        val newBackupFormatFolder = File(unpackedFolder, XdBackupSettings.HUB_BACKUP_FOLDER_NAME)
        // Prefers the backup subfolder when the unpacked archive has one:
        // import/<uuid>/<HUB_BACKUP_FOLDER_NAME> if it exists, otherwise import/<uuid>.
        return if (newBackupFormatFolder.exists()) newBackupFormatFolder else unpackedFolder
    }

    val localJobExecutor: JobExecutor
        get() {
            // Executors exist only while conflicts can be read, that is ANALYSE, RESOLVE or MERGE.
            if (!canGetConflicts()) throw IllegalStateException("Unable to create executor in state: $stateName")
            val container = WebLocalScope.getContainer()
            return TransactionalJobExecutor(
                    BeanContainerJobExecutor(container),
                    hubPrincipalManager)
        }

    val remoteJobExecutor: JobExecutor
        get() {
            if (!canGetConflicts()) throw IllegalStateException("Unable to create executor in state: $stateName")
            // Unlike the local executor, which is built on each call, this one is taken from the
            // shared cache.
            return jobExecutorsCache[this]
        }

    fun removeDatabaseFolder() {
        try {
            FileUtils.deleteDirectory(getDatabaseFolder())
        } catch (e: IOException) {
            // A failed delete is logged and swallowed, so cleanup never aborts the caller.
            logger.error(e) { "Can't remove database folder" }
        }
    }

    /**
     * Lowercased with the default locale, so RESOLVE becomes "resolve" in error messages.
     */
    val stateName: String get() = state.name.lowercase(Locale.getDefault())

    fun canGetConflicts(): Boolean = isInState(XdHubMigrationState.ANALYSE, XdHubMigrationState.RESOLVE, XdHubMigrationState.MERGE)

    /**
     * A failed migration counts as finished too, so it can be deleted and no longer blocks a new
     * one.
     */
    val isFinished: Boolean get() = isInState(XdHubMigrationState.DONE, XdHubMigrationState.FAILED)

    private fun isInState(vararg states: XdHubMigrationState) = states.contains(state)
}
