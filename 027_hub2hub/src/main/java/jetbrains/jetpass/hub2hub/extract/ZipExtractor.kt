/*
 * Extracts zip archives by reading the input with a streaming zip reader; the base class does the
 * rest.
 */
package jetbrains.jetpass.hub2hub.extract

import java.io.InputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream

class ZipExtractor : ArchiveExtractor<ZipArchiveInputStream>("zip"){
    override fun openArchiveStream(inputStream: InputStream): ZipArchiveInputStream {
        return ZipArchiveInputStream(inputStream)
    }
    
}
