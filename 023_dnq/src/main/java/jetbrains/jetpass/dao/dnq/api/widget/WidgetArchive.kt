/*
 * Reads and checks a widget zip archive whose bytes come from a factory that opens a fresh stream
 * on each call, so getManifest, getFile, assertHasIndexHtml and validate each rescan the archive
 * on their own and can run in any order. getFile walks entries up to the requested normalized path
 * and hands back the zip stream positioned at that entry, which the caller must close. getManifest
 * reads manifest.json, and when it is absent looks for it under the archive's common root
 * directory to raise a more specific error. save copies an upload to disk under a size cap and
 * returns an archive that reopens that file.
 */
package jetbrains.jetpass.dao.dnq.api.widget

import java.io.File
import java.io.InputStream
import java.io.Reader
import java.net.URI
import java.net.URISyntaxException
import java.util.zip.ZipInputStream

import jetbrains.jetpass.core.io.limitSize
import jetbrains.jetpass.dao.api.widget.WidgetException

class WidgetArchive(val getArchive: () -> InputStream) {

    fun getManifest(): WidgetManifest {
        val manifest = try {
            // use closes the zip stream that getFile hands back.
            getFile(MANIFEST_FILENAME).use { it.reader().readText() }
        } catch (ex: WidgetException) {
            // check manifest in root directory
            throw try {
                // The try yields the exception to throw: if the manifest exists under the common
                // root (e.g. only widget/manifest.json and widget/index.html gives root
                // "widget/"), a manifestNotAtRoot error is thrown with the original suppressed.
                val rootDirectory = getRootDirectory()
                getFile(rootDirectory + MANIFEST_FILENAME).close()
                WidgetException.manifestNotAtRoot(rootDirectory).apply { addSuppressed(ex) }
            } catch (ex2: Throwable) {
                // If the probe fails, including a malformed archive, the original not-found error
                // is kept with the probe failure suppressed.
                ex.apply { addSuppressed(ex2) }
            }
        }

        return checkFields(WidgetManifest.parse(manifest), MANIFEST_FILENAME)
    }

    fun assertHasIndexHtml() {
        // Only existence matters, so the stream is closed unread; getFile throws if the entry is
        // missing or too large.
        getFile(INDEX_HTML_FILENAME).close()
    }

    fun getFile(pathInArchive: String): InputStream {
        // A path the URI constructor rejects is treated as a missing file.
        val normalizedFilePath = pathInArchive.normalizePath()
                ?: throw WidgetException.fileNotFound(pathInArchive)
        val stream = ZipInputStream(getArchive())

        try {
            // Both sides are normalized, so "./a/../index.html" and "/index.html" both match the
            // entry "index.html".
            val entry = generateSequence { stream.nextEntry }
                    .filterNot { it.isDirectory }
                    .firstOrNull { it.name.normalizePath() == normalizedFilePath }
                    ?: throw WidgetException.fileNotFound(pathInArchive)

            if (entry.size > MAX_UNCOMPRESSED_FILE_SIZE) {
                throw WidgetException.archiveContentSizeExceeded(pathInArchive, MAX_UNCOMPRESSED_FILE_SIZE.bytesToMb())
            }

            return stream
        } catch (ex: WidgetException) {
            stream.close()
            throw ex
        } catch (ex: Throwable) {
            stream.closeEntry()
            // Any other failure, such as a zip format error from nextEntry, is reported as a
            // malformed archive.
            throw WidgetException.archiveIsMalformed(ex)
        }
    }

    fun validate() {
        // The raw archive bytes are capped as they are read, so an oversized archive fails partway
        // through.
        getArchive().use { archive ->

            ZipInputStream(archive.withSizeLimit(MAX_ARCHIVE_FILE_SIZE)).use { stream ->
                generateSequence { stream.nextEntry }
                        .forEachIndexed { fileIndex, entry ->
                            if (fileIndex >= MAX_ARCHIVE_FILE_NUMBER) {
                                // fileIndex counts directory entries too, so with the default
                                // limit the entry at index 1000 throws.
                                throw WidgetException.archiveFileNumberExceeded(MAX_ARCHIVE_FILE_NUMBER)
                            }

                            if (entry.isDirectory) return@forEachIndexed

                            val fileName = entry.name

                            // Reading each entry to the end decompresses it, so the per-file cap
                            // applies to the real content, not the declared size.
                            stream
                                    .reader()
                                    .withSizeLimit(fileName, MAX_UNCOMPRESSED_FILE_SIZE)
                                    .readText()
                        }
            }
        }
    }

    /**
     * Checks run in order and the first failure is thrown; capabilities may be absent, but every
     * value it holds must be a Boolean.
     */
    private fun checkFields(manifest: WidgetManifest, fileName: String): WidgetManifest {
        if (manifest.key == null) {
            throw WidgetException.emptyMetadataFieldException(fileName, "key")
        }
        if (manifest.version == null) {
            throw WidgetException.emptyMetadataFieldException(fileName, "version")
        }
        if (manifest.name == null) {
            throw WidgetException.emptyMetadataFieldException(fileName, "name")
        }
        if (manifest.description == null) {
            throw WidgetException.emptyMetadataFieldException(fileName, "description")
        }
        if (manifest.author == null) {
            throw WidgetException.emptyMetadataFieldException(fileName, "author")
        }
        if ((manifest.capabilities ?: emptyMap()).any { it.value !is Boolean }) {
            throw WidgetException.capabilitiesWrongFormat()
        }
        if (manifest.products.isNullOrEmpty()) {
            throw WidgetException.emptyMetadataFieldException(fileName, "products")
        }
        return manifest
    }

    /**
     * Folds the normalized file paths into their longest common prefix, skipping __MACOSX entries,
     * then trims it back to the last '/': "w/a.js" and "w/ab.js" give "w/a", then "w/"; a lone
     * "manifest.json" or an empty archive gives "".
     */
    private fun getRootDirectory() = ZipInputStream(getArchive())
            .use {
                try {
                    generateSequence { it.nextEntry }
                            .filterNot { it.isDirectory }
                            .mapNotNull { it.name.normalizePath() }
                            .filterNot { it.startsWith("__MACOSX/") } // ignore such metadata files
                            .fold<String, String?>(null) { commonPrefix, string ->
                                commonPrefix?.commonPrefixWith(string) ?: string
                            }
                } catch (ex: Throwable) {
                    throw WidgetException.archiveIsMalformed(ex)
                }
            }
            // keep only the directory part of the common prefix
            ?.dropLastWhile { it != '/' }
            ?: ""

    /**
     * The path-only URI drops "." segments and resolves "..", and the leading slash is removed so
     * absolute and relative entry names compare equal.
     */
    private fun String.normalizePath() = try {
        URI(null, null, this, null)
                .normalize()
                .toString()
                .removePrefix("/")
    } catch (e: URISyntaxException) {
        null
    }

    companion object {

        /**
         * These limits are in bytes and are mutable vars, so changing one affects every archive.
         */
        var MAX_ARCHIVE_FILE_SIZE = 1024 * 1024 * 10L // 10Mb

        var MAX_ARCHIVE_FILE_NUMBER = 1000

        var MAX_UNCOMPRESSED_FILE_SIZE = 30 * 1024 * 1024L

        private const val MANIFEST_FILENAME = "manifest.json"
        private const val INDEX_HTML_FILENAME = "index.html"

        /**
         * The upload is capped at MAX_ARCHIVE_FILE_SIZE while copying; the returned archive opens
         * a new buffered stream on the file for each read.
         */
        fun save(file: File, sourceWidgetArchive: InputStream): WidgetArchive {
            file.outputStream().use {
                sourceWidgetArchive.withSizeLimit(MAX_ARCHIVE_FILE_SIZE).copyTo(it)
            }
            return WidgetArchive {
                file.inputStream().buffered()
            }
        }

        private fun Reader.withSizeLimit(fileName: String, maxSize: Long): Reader =
                limitSize(maxSize) {
                    WidgetException.archiveContentSizeExceeded(fileName, maxSize.bytesToMb())
                }

        private fun InputStream.withSizeLimit(maxSize: Long): InputStream =
                limitSize(maxSize) {
                    WidgetException.archiveSizeExceeded(maxSize.bytesToMb())
                }

        /**
         * Integer division truncates, e.g. 10485760 bytes gives 10.
         */
        private fun Long.bytesToMb() = this / 1024 / 1024
    }
}
