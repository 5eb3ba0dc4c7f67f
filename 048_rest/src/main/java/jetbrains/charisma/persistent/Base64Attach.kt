package jetbrains.charisma.persistent

import java.util.Base64

/** A file sent as a data URL: "data:<mime type>;base64,<content>". */
class Base64Attach(val name: String, val mimeType: String, val content: ByteArray) {
    companion object {
        /** The file in the string; null when it is not a base64 data URL. */
        @JvmStatic
        fun createFromString(value: String?): Base64Attach? {
            if (value == null) return null
            // The optional middle group takes parameters such as ";charset=utf-8". DOT_MATCHES_ALL
            // lets the content run over line breaks, which the MIME decoder skips.
            val match = Regex("^data:([^;,]+)(;[^,]*)?;base64,(.*)$", RegexOption.DOT_MATCHES_ALL).find(value.trim()) ?: return null
            val mimeType = match.groupValues[1]
            val content = try {
                Base64.getMimeDecoder().decode(match.groupValues[3])
            } catch (e: IllegalArgumentException) {
                return null
            }
            // E.g. "image/svg+xml" gives "svg"; a type with no slash gives "bin".
            val extension = mimeType.substringAfter('/', "bin").substringBefore('+')
            // The name always starts with "image.", whatever the type.
            return Base64Attach("image.$extension", mimeType, content)
        }
    }
}
