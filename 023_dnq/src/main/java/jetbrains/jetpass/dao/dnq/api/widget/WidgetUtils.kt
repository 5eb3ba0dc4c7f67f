/*
 * Builds an in-memory zip archive of text files and returns it as a stream. widgetArchive can add
 * a manifest.json made by widgetManifest, then hands the file map to zipArchive, which writes each
 * entry as UTF-8 bytes.
 */
package jetbrains.jetpass.dao.dnq.api.widget

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

fun widgetArchive(manifest: Map<String, String>?, files: Map<String, String>): InputStream {
    // With a manifest, map plus adds manifest.json and replaces any file of that name in files;
    // with null, files are zipped unchanged.
    val archiveFiles = manifest?.let { files + ("manifest.json" to widgetManifest(it)) } ?: files

    return zipArchive(archiveFiles)
}

fun widgetManifest(entries: Map<String, String>): String {
    // Values are written without quotes, so each must already be JSON text: "name" to "\"w\""
    // gives { "name": "w" }.
    return entries.entries.joinToString(prefix = "{ ", postfix = " }") {(key,value)->
        "\"$key\": $value"
    }
}

fun zipArchive(files: Map<String, String>): InputStream {
    fun ZipOutputStream.putFile(name: String, content: String) {
        putNextEntry(ZipEntry(name))
        write(content.toByteArray())
        closeEntry()
    }

    val out = ByteArrayOutputStream()
    // use closes the zip stream before the bytes are read, and closing is what completes the
    // archive.
    ZipOutputStream(out).use { zos ->
        files.forEach { (name, content) ->
            zos.putFile(name, content)
        }
    }

    return ByteArrayInputStream(out.toByteArray())
}
