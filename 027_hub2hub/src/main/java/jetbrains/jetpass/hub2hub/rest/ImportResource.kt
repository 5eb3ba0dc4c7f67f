/*
 * Serves the REST endpoints of hub-to-hub imports. Each endpoint either checks access directly or
 * goes through find, which does the check first. Steps are driven by events on the migration's
 * state machine. Before an event, this code checks the state it needs, and afterwards it may check
 * the state again to tell whether the event took effect. IllegalStateException and
 * MigrationException thrown inside refuseConflicting answer 409. Writes that the import itself
 * makes to the otherwise read-only store go through importWrites. Conflicts are shown with values
 * read from both sides, through the migration's local and remote executors.
 */
package jetbrains.jetpass.hub2hub.rest

import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.Response
import jetbrains.exodus.env.HubEnvironment
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.dnq.api.security.hasPermission
import jetbrains.jetpass.hub2hub.Property
import jetbrains.jetpass.hub2hub.ResolutionType
import jetbrains.jetpass.hub2hub.dnq.XdConflictProperty
import jetbrains.jetpass.hub2hub.dnq.XdConflictResolution
import jetbrains.jetpass.hub2hub.dnq.XdEntityConflict
import jetbrains.jetpass.hub2hub.dnq.XdHubMigration
import jetbrains.jetpass.hub2hub.dnq.XdHubMigrationState
import jetbrains.jetpass.hub2hub.dnq.MigrationException
import jetbrains.jetpass.hub2hub.dnq.flush
import jetbrains.jetpass.hub2hub.dnq.stateMachine.getStateMachine
import jetbrains.jetpass.hub2hub.dto.ConflictJSON
import jetbrains.jetpass.hub2hub.dto.ImportJSON
import jetbrains.jetpass.hub2hub.dto.ImportPhaseJSON
import jetbrains.jetpass.hub2hub.dto.PropertyJSON
import jetbrains.jetpass.hub2hub.dto.ResolutionJSON
import jetbrains.jetpass.hub2hub.executors.JobExecutor
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.common.Transactional
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdImportSettings
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList

/**
 * Imports of other hubs' databases: an uploaded backup is unpacked, compared with this hub's data, its conflicts
 * are resolved by the administrator (each has a default) and it is merged in. Only a caller with the hub's
 * low-level permission may import.
 */
@Path("/imports")
@Produces("application/json;charset=UTF-8")
@OAuth
@Transactional
class ImportResource {
    /**
     * Both beans are resolved lazily on first use.
     */
    private val persistentDataEnvironment: HubEnvironment by bean()
    private val hubPrincipalManager: HubPrincipalManager by bean()

    /** Starts an import of the backup archive (tar.gz or zip of a hub's database) sent as the body. */
    @POST
    @Consumes("application/octet-stream")
    fun create(@QueryParam("hubUrl") hubUrl: String?, @QueryParam("adminConsoleUrl") adminConsoleUrl: String?, archive: InputStream): ImportJSON {
        // Access is checked before the migration entity is made.
        checkAccess()
        val migration = XdHubMigration.create(hubUrl, adminConsoleUrl)
        // The new migration is flushed before the archive is written. An IllegalStateException or
        // MigrationException raised by the flush answers 409, and the body is not read.
        refuseConflicting { flush() }
        // The import folder is created when missing; mkdirs' result is not checked.
        val folder = File(XdImportSettings.instance.resolvedImportFolder).apply { mkdirs() }
        // The archive is named by the migration's uuid, and any file with that name is replaced.
        val path = File(folder, "${migration.uuid}.archive").toPath()
        // The use block closes the request stream once it is copied.
        archive.use { Files.copy(it, path, StandardCopyOption.REPLACE_EXISTING) }
        // The state machine is told only after the whole archive is on disk.
        migration.getStateMachine().archiveUploaded(path)
        return migration.toJSON()
    }

    /**
     * Lists every stored migration, whatever its state.
     */
    @GET
    fun list(): List<ImportJSON> {
        checkAccess()
        return XdHubMigration.all().asSequence().map { it.toJSON() }.toList()
    }

    /**
     * Access is checked in find, before the lookup.
     */
    @GET
    @Path("/{id}")
    fun get(@PathParam("id") id: String): ImportJSON = find(id).toJSON()

    /** Cancels the import when it is not finished, and removes it. */
    @DELETE
    @Path("/{id}")
    fun delete(@PathParam("id") id: String) {
        // The migration is looked up, with access checked, before any write.
        val migration = find(id)
        // Both the cancel event and the deletion are the import's own writes, so they must pass
        // through importWrites.
        importWrites {
            // Finished migrations are deleted without a cancel event.
            if (!migration.isFinished) migration.getStateMachine().cancel()
            migration.delete()
        }
    }

    @GET
    @Path("/{id}/conflicts")
    fun conflicts(@PathParam("id") id: String): List<ConflictJSON> {
        val migration = find(id)
        // An empty list is returned both when there is no report and when the migration's state
        // does not allow reading conflicts.
        val report = migration.report?.takeIf { migration.canGetConflicts() } ?: return emptyList()
        // The remote side is read through the report's migration, the same migration found above.
        val executor = report.migration.remoteJobExecutor
        return report.conflicts.toList().map { it.toJSON(executor) }
    }

    /** Sets how a conflict is resolved; the import must wait for resolutions. */
    @POST
    @Path("/{id}/conflicts/{conflictId}/resolution")
    @Consumes("application/json")
    fun resolve(@PathParam("id") id: String, @PathParam("conflictId") conflictId: String, resolution: ResolutionJSON): ConflictJSON {
        val migration = find(id)
        // A resolution can be changed only in the RESOLVE phase; any other phase answers 409 with
        // the phase name.
        refuseConflicting { if (migration.state != XdHubMigrationState.RESOLVE) throw IllegalStateException("The import is in the ${migration.stateName} phase") }
        // An unknown conflict id and a conflict from another import's report both answer 404.
        val conflict = XdEntityConflict.resolve(conflictId)?.takeIf { it.report == migration.report } ?: throw WebApplicationException(Response.Status.NOT_FOUND)
        // A missing type is parsed as an empty string. Any IllegalArgumentException from parsing
        // answers 400.
        val type = try {
            ResolutionType.fromString(resolution.type ?: "")
        } catch (e: IllegalArgumentException) {
            throw WebApplicationException("Unknown resolution type ${resolution.type}", Response.Status.BAD_REQUEST)
        }
        // The previous resolution entity is deleted before the new one is linked, so a conflict
        // has at most one.
        conflict.resolution?.delete()
        // The flag is false because this resolution is the caller's choice, not the default.
        conflict.resolution = XdConflictResolution.create(type, false)
        conflict.resolution!!.apply {
            // Values that are not Comparable are dropped, and a missing name becomes an empty
            // string.
            setPropertyOverrides(resolution.properties.orEmpty().mapNotNull { p -> (p.value as? Comparable<*>)?.let { Property(p.name ?: "", it) } })
            try {
                // Validation gets the caller's principal id, which is null when there is no
                // principal. A DataAccessException answers 400 with its message.
                validate(hubPrincipalManager.currentPrincipal?.id)
            } catch (e: DataAccessException) {
                throw WebApplicationException(e.message, Response.Status.BAD_REQUEST)
            }
        }
        return conflict.toJSON(migration.remoteJobExecutor)
    }

    /** Merges the import once each of its conflicts has a resolution. */
    @POST
    @Path("/{id}/merge")
    fun merge(@PathParam("id") id: String): ImportJSON {
        val migration = find(id)
        // Both state checks and the event run inside refuseConflicting, so every refusal answers
        // 409.
        refuseConflicting {
            if (migration.state != XdHubMigrationState.RESOLVE) throw IllegalStateException("The import is in the ${migration.stateName} phase")
            // The resolved event is sent as an import write.
            importWrites { migration.getStateMachine().resolved() }
            // If the state machine ignored the event, the migration is still in RESOLVE. For
            // example, when a conflict still waits with ASK, the caller gets 409 instead of a
            // merge.
            if (migration.state == XdHubMigrationState.RESOLVE) throw IllegalStateException("Conflicts are not resolved yet")
        }
        return migration.toJSON()
    }

    /**
     * Access is checked before the lookup, so a caller without permission gets 403 even for an
     * unknown id.
     */
    private fun find(id: String): XdHubMigration {
        checkAccess()
        return XdHubMigration.resolve(id) ?: throw WebApplicationException(Response.Status.NOT_FOUND)
    }

    private fun checkAccess() {
        // Every endpoint needs this one permission.
        if (!hasPermission("jetbrains.jetpass.low-level")) throw WebApplicationException(Response.Status.FORBIDDEN)
    }

    /** Writes of the import itself, which the store takes while the import keeps it read-only. */
    private fun <T> importWrites(body: () -> T): T = persistentDataEnvironment.importWrites(body)

    /** A step the import's state refuses answers 409. */
    private fun refuseConflicting(body: () -> Unit) = try {
        // Other exceptions pass through unchanged.
        body()
    } catch (e: IllegalStateException) {
        throw WebApplicationException(e.message, Response.Status.CONFLICT)
    } catch (e: MigrationException) {
        throw WebApplicationException(e.message, Response.Status.CONFLICT)
    }

    /**
     * The phase is described by the state name, progress and message of the migration.
     */
    private fun XdHubMigration.toJSON() = ImportJSON(uuid, ImportPhaseJSON(stateName, phaseProgress, message))

    /**
     * Local values are read through the local executor of the conflict's own migration. Remote
     * values are read through the executor the caller passes.
     */
    private fun XdEntityConflict.toJSON(executor: JobExecutor) = ConflictJSON(
        uuid, entityType,
        conflictProps.toList().map { it.toJSON() },
        XdEntityConflict.getInfo(local, report.migration.localJobExecutor).properties.map { PropertyJSON(it.name, it.value) },
        XdEntityConflict.getInfo(remote, executor).properties.map { PropertyJSON(it.name, it.value) },
        resolution?.let { r -> ResolutionJSON(r.type, r.isDefault, r.propertyOverrides.toList().map { it.toJSON() }) }
    )

    /**
     * A null value is passed to the JSON as it is.
     */
    private fun XdConflictProperty.toJSON() = PropertyJSON(propertyName, value)
}
