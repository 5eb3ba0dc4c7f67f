package jetbrains.jetpass.ssh

/**
 * Thrown when an SSH public key can't be read; the code tells which step of the parsing failed.
 */
class PublicKeyParseException(val errorCode: ErrorCode, cause: Throwable? = null) :
    Exception(errorCode.name, cause) {

    /**
     * The constant's name is also the exception's message, so renaming one changes what callers
     * and tests see.
     */
    enum class ErrorCode {
        UNKNOWN_PUBLIC_KEY_FILE_FORMAT,
        UNKNOWN_PUBLIC_KEY_CERTIFICATE_FORMAT,
        CORRUPT_OPENSSH_PUBLIC_KEY_STRING,
        CORRUPT_SECSSH_PUBLIC_KEY_STRING,
        CORRUPT_BYTE_ARRAY_ON_READ,
        SSH2RSA_ERROR_DECODING_PUBLIC_KEY_BLOB,
        SSH2DSA_ERROR_DECODING_PUBLIC_KEY_BLOB
    }
}
