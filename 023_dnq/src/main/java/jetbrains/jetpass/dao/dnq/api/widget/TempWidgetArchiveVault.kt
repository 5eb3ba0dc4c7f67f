/*
 * Saves an uploaded widget archive to a temp zip named by a random UUID, validates it, and keeps
 * the UUID-to-file mapping so the archive can be reopened later by that id. store writes and
 * validates the file and runs the caller's callback before it registers the id, and deletes the
 * file if any of these steps throws. A read-write lock guards the map, which keeps at most 32
 * entries in insertion order and deletes the oldest file on eviction.
 */
package jetbrains.jetpass.dao.dnq.api.widget

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

import jetbrains.jetpass.api.widget.Widget
import jetbrains.jetpass.dao.api.FieldException

import mu.KLogging

internal object TempWidgetArchiveVault : KLogging() {
    private const val MAX_TEMP_ARCHIVE_FILES = 32

    private val lock = ReentrantReadWriteLock()

    // Keeps the most recent archives; the oldest temp file is deleted once the limit is exceeded.
    private val store = object : LinkedHashMap<String, File>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, File>): Boolean {
            // This runs inside the put in store, so the 33rd insert evicts and deletes the
            // first-inserted file, leaving 32 entries.
            return if (size > MAX_TEMP_ARCHIVE_FILES) {
                lock.write {
                    deleteSafe(eldest.value)
                }
                true
            } else {
                false
            }
        }
    }

    fun <T> store(prefix: String, archive: InputStream, beforeStore: (String, WidgetArchive) -> T): T {
        val archiveId = UUID.randomUUID().toString()
        val file = File(System.getProperty("java.io.tmpdir"), "${prefix}-$archiveId.zip")
        val result = try {
            // Registered first, so a file that later fails to delete is still removed when the VM
            // exits.
            file.deleteOnExit()
            val widgetArchive = WidgetArchive.save(file, archive).apply { validate() }
            beforeStore.invoke(archiveId, widgetArchive)
        } catch (e: Throwable) {
            deleteSafe(file)
            throw e
        }
        // The id is registered only after the callback returns, so a failed store leaves no
        // resolvable id.
        lock.write {
            store[archiveId] = file
        }
        return result
    }

    fun loadArchive(archiveId: String): WidgetArchive = lock.read {
        // Both unknown and evicted ids end here.
        val file = store[archiveId] ?: throw FieldException("unresolved", Widget::class.java.simpleName, "archiveId")
        try {
            WidgetArchive { FileInputStream(file).buffered() }
        } catch (e: FileNotFoundException) {
            throw FieldException("unresolved", Widget::class.java.simpleName, "archiveId")
        }
    }

    /**
     * Exceptions from delete are logged and swallowed, so eviction and error cleanup never throw
     * from here.
     */
    private fun deleteSafe(file: File) = try {
        file.delete()
    } catch (ex: Throwable) {
        logger.warn { "Can't delete temp widget file ${file.absolutePath}. The next try is done on VM exit." }
    }
}
