/*
 * Adds up the characters returned by each bulk read and throws once the total passes maxSize.
 */
package jetbrains.jetpass.core.io

import java.io.Reader

class SizeLimitingReader(private val source: Reader, private val maxSize: Long, private val getException: () -> Exception) : Reader() {
    private var runningSize = 0L

    override fun read(cbuf: CharArray?, off: Int, len: Int): Int =
        source.read(cbuf, off, len).also { nRead ->
            if (nRead != -1) {
                runningSize += nRead.toLong()
                // The check runs after the read, so the chunk that crossed the limit is already in
                // cbuf.
                if (runningSize > maxSize) {
                    throw getException()
                }
            }
        }

    override fun close() {
        source.close()
    }
}
