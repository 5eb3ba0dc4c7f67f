/*
 * Unpacks an uploaded database archive into the migration's database folder as a background user
 * job, then moves the migration's state machine to extracted, or to failed with the error message.
 * Extraction tries a tar.gz extractor first and a zip extractor second, and each attempt opens its
 * own stream on the archive path. Progress is written to migration.phaseProgress inside a
 * transaction. Cancellation leaves the state unchanged. The archive file is then deleted on
 * success, cancellation or failure, and a failed delete is only logged.
 */
package jetbrains.jetpass.hub2hub.jobs

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException

import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.hub2hub.dnq.XdHubMigration
import jetbrains.jetpass.hub2hub.dnq.stateMachine.getStateMachine
import jetbrains.jetpass.hub2hub.extract.ArchiveExtractor
import jetbrains.jetpass.hub2hub.extract.TarGzExtractor
import jetbrains.jetpass.hub2hub.extract.ZipExtractor
import jetbrains.jetpass.userManagement.userJob.UserJob

import mu.KLogging

class ExtractArchiveJob(val migration: XdHubMigration, private val databaseArchive: Path) : UserJob(getId(migration)) {
    companion object : KLogging() {
        fun getId(migration: XdHubMigration): String {
            // The id is built from the migration uuid, so a caller can rebuild it from the
            // migration alone, for example to pass it to JobFactory.finish.
            return "extract-hub-database-${migration.uuid}"
        }
    }

    override fun execute() {
        logger.debug { "Starting $id" }
        try {
            extractArchive(databaseFolder)
            legacyTransactional {
                migration.getStateMachine().extracted()
            }
        } catch (e: CancellationException) {
            //do nothing
        } catch (ex : Exception) {
            logger.error(ex) { "Can't extract imported database" }
            legacyTransactional {
                migration.getStateMachine().failed(ex.message)
            }
        }
        try {
            Files.delete(databaseArchive)
        } catch (ex : IOException) {
            logger.error(ex) { "Can't delete archive" }
        }
    }

    // Tries each extractor in turn; fails only if none of them can read the archive
    private fun extractArchive(targetFolder: File) {
        val exceptions = ArrayList<IOException>()
        // Each extractor is built lazily by a lambda, so zip is never instantiated when tar.gz
        // succeeds.
        for (extractorBuilder in listOf<() -> ArchiveExtractor<*>>({ TarGzExtractor() }, { ZipExtractor() })) {
            val extractor = extractorBuilder()

            logger.debug { "Trying to extract import archive data by ${extractor.javaClass.simpleName}" }
            try {
                // The stream supplier opens a fresh stream per attempt, so the zip attempt does
                // not read a stream the tar.gz attempt already consumed.
                extractor.extract(targetFolder,
                        { Files.newInputStream(databaseArchive) },
                        { progress ->
                            legacyTransactional {
                                migration.phaseProgress = progress
                            }
                        },
                        cancellationToken
                )
                return
            } catch (ex: IOException) {
                logger.warn(ex) { "Error extracting the import archive with ${extractor.javaClass.simpleName}" }
                exceptions.add(ex)
            }
        }
        // Reached only when every extractor failed; messages "a" and "b" give "Can't extract the
        // input archive: a. b".
        throw IOException("Can't extract the input archive: ${exceptions.map { it.message }.joinToString(". ")}")
    }

    private val databaseFolder: File
        get() = legacyTransactional {
            migration.getDatabaseFolder()
        }
}
