/*
 * Wraps a stream and counts each byte returned by the single-byte read, throwing the exception
 * that getException builds once the count passes the limit. Reading exactly the limit succeeds.
 */
package jetbrains.jetpass.core.io

import java.io.InputStream

class SizeLimitingInputStream(
    private val originalStream: InputStream,
    private val sizeLimit: Long = DEFAULT_SIZE_LIMIT,
    private val getException: () -> Exception
) : InputStream() {

    companion object {
        /**
         * One mebibyte: 1,024 × 1,024 = 1,048,576 bytes.
         */
        const val DEFAULT_SIZE_LIMIT: Long = 1_024L * 1_024
    }

    private var runningSize = 0L

    override fun read(): Int =
        originalStream.read().also {
            if (it != -1) {
                runningSize++
                if (runningSize > sizeLimit) {
                    throw getException()
                }
            }
        }

    override fun close() {
        originalStream.close()
    }
}
