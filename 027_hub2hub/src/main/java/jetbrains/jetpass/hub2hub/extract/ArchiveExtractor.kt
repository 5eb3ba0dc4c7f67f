/*
 * Unpacks an archive into a folder in two passes over freshly opened input: the first only counts
 * entries so progress can be a percentage, and the second writes each entry to disk. Subclasses
 * supply only how raw bytes become an archive stream, which both passes use. The cancellation
 * token is checked between entries in both passes.
 */
package jetbrains.jetpass.hub2hub.extract

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import jetbrains.jetpass.userManagement.userJob.CancellationToken
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.io.IOUtils

abstract class ArchiveExtractor<out ArchiveStream : ArchiveInputStream>(val format: String) {
    

    /**
     * The factory is called twice and must return a new stream from the archive's start each time;
     * the counting pass consumes and closes the first.
     */
    fun extract(targetFolder: File, inputStream: () -> InputStream, updateProgress: (Int) -> Unit, cancellationToken: CancellationToken = CancellationToken.NOOP) {
        if (!targetFolder.exists())
            targetFolder.mkdirs()
        
        val total = countEntries(inputStream(), cancellationToken)
        // Zero covers both a wrong format and an empty archive.
        if (total == 0) {
            throw IOException("Input is not in the $format format or empty")
        }
        
        var progress = 0
        openArchiveStream(inputStream()).use { stream ->
            stream.nextEntry?.let {
                // Iteration ends at the first null from nextEntry; the first entry is handled
                // before any cancellation check.
                generateSequence(it) {
                    cancellationToken.checkCanceled()
                    stream.nextEntry
                }.forEach { entry ->
                    val outputFile = File(targetFolder, entry.name)
                    // entries must not point outside of the target folder
                    val targetPath = targetFolder.canonicalPath
                    val outputPath = outputFile.canonicalPath
                    // Canonical paths resolve '..' segments, so a name like '../x' is rejected;
                    // the separator suffix stops a sibling such as '/out2' passing a prefix test
                    // for '/out'.
                    if (outputPath != targetPath && !outputPath.startsWith(targetPath + File.separator)) {
                        throw IllegalArgumentException("Entry is outside of the target folder: ${entry.name}")
                    }
                    if (entry.isDirectory) {
                        if (!outputFile.exists() && !outputFile.mkdirs()) {
                            throw IllegalArgumentException("Can't create directory ${outputFile.absolutePath}")
                        }
                    } else {
                        val parentFile = outputFile.parentFile
                        if (!parentFile.exists()) {
                            if (!parentFile.mkdirs()) {
                                throw IllegalArgumentException("Can't create directory ${parentFile.absolutePath}")
                            }
                        }
                        FileOutputStream(outputFile).apply {
                                IOUtils.copy(stream, this)
                                close()
                        }
                    }
                    outputFile.setLastModified(entry.lastModifiedDate.time)
                    notifyProgress(++progress, total, updateProgress)
                }
            } ?: updateProgress(100)
        }

    }

    private fun countEntries(inputStream: InputStream, cancellationToken: CancellationToken): Int {
        var count = 0
        openArchiveStream(inputStream).use { stream ->
            stream.nextEntry?.let {
                generateSequence(it) {
                    cancellationToken.checkCanceled()
                    stream.nextEntry
                }.forEach { count++ }
            } ?: return 0
        }
        return count
    }
    
    protected abstract fun openArchiveStream(inputStream: InputStream): ArchiveStream

    private fun notifyProgress(progress: Int, total: Int, updateProgress: (Int) -> Unit) {
        // Reports only when the integer percent rises: with total 3 the calls give 33, 66, 100;
        // with total 200 the first entry gives 0 and is skipped.
        val oldInt = ((progress - 1) * 100.0).toInt() / total
        val newInt = (progress * 100.0).toInt() / total
        if (oldInt < newInt) {
            updateProgress(newInt)
        }
    }


}
