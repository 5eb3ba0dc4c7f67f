/*
 * Extracts gzip-compressed tar archives by layering gzip decompression under the tar reader; the
 * base class does the rest.
 */
package jetbrains.jetpass.hub2hub.extract

import java.io.InputStream
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream

class TarGzExtractor : ArchiveExtractor<TarArchiveInputStream>("tar.gz") {
    override fun openArchiveStream(inputStream: InputStream) = TarArchiveInputStream(GzipCompressorInputStream(inputStream))
}
