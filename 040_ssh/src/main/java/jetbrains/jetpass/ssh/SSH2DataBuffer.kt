/*
 * Reads length-prefixed fields of the SSH binary key format from a byte array through one
 * forward-only cursor. Callers must therefore read fields in the exact order they were written,
 * with no way to go back.
 */
package jetbrains.jetpass.ssh

import java.math.BigInteger

import jetbrains.jetpass.ssh.PublicKeyParseException.ErrorCode.CORRUPT_BYTE_ARRAY_ON_READ

class SSH2DataBuffer(private val data: ByteArray) {
    private var pos: Int = 0

    @Throws(PublicKeyParseException::class)
    fun readMPint(): BigInteger {
        val raw = readByteArray()
        // The bytes are read as a big-endian two's-complement number, and an empty field means
        // zero.
        return if (raw.isNotEmpty()) BigInteger(raw) else BigInteger.valueOf(0)
    }

    @Throws(PublicKeyParseException::class)
    fun readString(): String {
        // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
        return String(readByteArray())
    }

    @Throws(PublicKeyParseException::class)
    private fun readByteArray(): ByteArray {
        val len = readUInt32()
        // Lengths of 2^31 or more wrap to negative in readUInt32 and are rejected here, as are
        // lengths running past the end of the data.
        if (len < 0 || len > data.size - pos) {
            throw PublicKeyParseException(CORRUPT_BYTE_ARRAY_ON_READ)
        }
        val str = ByteArray(len)
        System.arraycopy(data, pos, str, 0, len)
        pos += len
        return str
    }

    private fun readUInt32(): Int {
        val byte1 = data[pos++].toInt() and 0xff
        val byte2 = data[pos++].toInt() and 0xff
        val byte3 = data[pos++].toInt() and 0xff
        val byte4 = data[pos++].toInt() and 0xff
        // Big-endian, so bytes 00 00 00 07 give 7, the length prefix of "ssh-rsa".
        return (byte1 shl 24) + (byte2 shl 16) + (byte3 shl 8) + (byte4 shl 0)
    }
}
