/*
 * Turns user-supplied public key text into PublicKeyData, accepting three inputs: an OpenSSH
 * one-line key, an SSH2 block framed by BEGIN/END markers with optional headers, or a bare base64
 * blob. load picks the parser from the leading characters, and each parser only extracts the
 * base64 payload and a comment. The blob itself is not decoded here, so a malformed blob only
 * fails later when PublicKeyData decodes it.
 */
package jetbrains.jetpass.ssh

import java.util.StringTokenizer

import jetbrains.jetpass.ssh.PublicKeyParseException.ErrorCode.CORRUPT_OPENSSH_PUBLIC_KEY_STRING
import jetbrains.jetpass.ssh.PublicKeyParseException.ErrorCode.CORRUPT_SECSSH_PUBLIC_KEY_STRING
import jetbrains.jetpass.ssh.PublicKeyParseException.ErrorCode.UNKNOWN_PUBLIC_KEY_FILE_FORMAT

object PublicKeyUtil {
    private const val BEGIN_PUB_KEY = "---- BEGIN SSH2 PUBLIC KEY ----"
    private const val END_PUB_KEY = "---- END SSH2 PUBLIC KEY ----"
    private const val COMMENT_HEADER_NAME = "Comment"
    private const val NEW_LINE_SEPARATOR = "\\"

    @Throws(PublicKeyParseException::class)
    fun load(key: String): PublicKeyData = when {
        key.trimStart().startsWith("ssh-") -> loadOpenSSHBase64Key(key)
        key.trimStart().startsWith("----") -> loadSecSHBase64KeyData(key)
        key.trimStart().startsWith("AAAA") -> PublicKeyData(key)
        else -> throw PublicKeyParseException(UNKNOWN_PUBLIC_KEY_FILE_FORMAT)
    }

    @Throws(PublicKeyParseException::class)
    private fun loadOpenSSHBase64Key(key: String): PublicKeyData {
        try {
            val st = StringTokenizer(key)
            // The first token is the algorithm name and is dropped; PublicKeyData reads it again
            // from the blob.
            st.nextToken()
            val base64 = st.nextToken()
            // All remaining tokens become the comment, rejoined with single spaces: "ssh-rsa
            // AAAA... me@host work" gives "me@host work". A missing base64 token throws
            // NoSuchElementException, which is mapped below.
            val comment = st.iterator().asSequence().joinToString(" ")
            return PublicKeyData(base64, comment)
        } catch (e: NoSuchElementException) {
            throw PublicKeyParseException(CORRUPT_OPENSSH_PUBLIC_KEY_STRING)
        }
    }

    @Throws(PublicKeyParseException::class)
    private fun loadSecSHBase64KeyData(key: String): PublicKeyData {
        val base64Data = StringBuilder()
        val comment = StringBuilder()

        // These flags drive a line-by-line state machine. startKey is set after BEGIN and
        // startKeyBody once a base64 line is seen. endKey is set at END, readHeader while a header
        // continues with a trailing backslash, and readMultilineComment when that continued header
        // is Comment.
        var startKey = false
        var startKeyBody = false
        var endKey = false
        var readHeader = false
        var readMultilineComment = false

        for (line in key.split('\n')) {
            val trimLine = line.trim()
            if (!startKey && trimLine == BEGIN_PUB_KEY) {
                startKey = true
                continue
            }
            // Everything before the BEGIN marker is ignored.
            if (!startKey) continue

            if (trimLine == END_PUB_KEY) {
                endKey = true
                break
            }

            // Handles continuation lines of a header: a line without a backslash ends the header,
            // and only Comment continuations are kept, other headers being skipped.
            if (readHeader) {
                val newLine = trimLine.indexOf(NEW_LINE_SEPARATOR)
                if (newLine < 0) {
                    readHeader = false
                    if (readMultilineComment) {
                        comment.append(line)
                        readMultilineComment = false
                    }
                } else if (readMultilineComment) {
                    comment.append(line.substring(0, newLine + 1))
                }
                continue
            }

            val header = trimLine.indexOf(':')
            // A line with no colon or a colon at index 0 counts as body text, so blank lines also
            // land in the body branch.
            if (header > 0) {
                val headerName = trimLine.substring(0, header)
                val isCommentHeader = headerName == COMMENT_HEADER_NAME

                // Every header must come before the base64 body.
                if (startKeyBody) {
                    throw PublicKeyParseException(CORRUPT_SECSSH_PUBLIC_KEY_STRING)
                }

                if (trimLine.endsWith(NEW_LINE_SEPARATOR)) {
                    readHeader = true
                    if (isCommentHeader) {
                        readMultilineComment = true
                    }
                }

                val stringEnd = if (readMultilineComment) trimLine.indexOf(NEW_LINE_SEPARATOR) else trimLine.length
                if (isCommentHeader) {
                    // header + 2 skips the colon and one space, so Comment: "my key" contributes
                    // "my key" with its quotes, which unwrap later strips.
                    comment.append(trimLine.substring(header + 2, stringEnd))
                }
            } else {
                startKeyBody = true
                base64Data.append(trimLine)
            }
        }

        // Input without the END marker is rejected even if a body was read.
        if (!endKey) {
            throw PublicKeyParseException(CORRUPT_SECSSH_PUBLIC_KEY_STRING)
        }

        return PublicKeyData(base64Data.toString(), comment.toString().unwrap('"'))
    }

    /**
     * Strips one character from each end only when both ends hold c; otherwise the string is
     * returned unchanged.
     */
    private fun String.unwrap(c: Char) =
        if (isNotEmpty() && get(0) == c && get(length - 1) == c) substring(1, length - 1) else this

}
