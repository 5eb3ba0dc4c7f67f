/*
 * Builds the errors raised while checking an uploaded widget archive, each with a fixed code that
 * clients can match. Each message names the file, field, folder or limit at fault.
 */
package jetbrains.jetpass.dao.api.widget

import jetbrains.jetpass.dao.api.DataAccessException

/**
 * An uploaded widget archive that cannot be installed.
 */
open class WidgetException(code: String, message: String, cause: Throwable? = null) : DataAccessException(code, message, cause) {

    companion object {
        fun fileNotFound(path: String) =
            WidgetException("widget-file-not-found", "File [$path] is not found in the widget archive")

        fun manifestNotAtRoot(rootDirectory: String?) =
            WidgetException("widget-manifest-not-at-root", "The widget manifest must be at the root of the archive, not in [$rootDirectory]")

        /**
         * Keeps the underlying error as the cause and copies its message into the text; a null
         * message shows as the word null.
         */
        fun archiveIsMalformed(cause: Throwable) =
            WidgetException("widget-archive-malformed", "The widget archive is malformed: ${cause.message}", cause)

        /**
         * The limit is given in megabytes and only printed, e.g. 5 gives "larger than 5 MB";
         * nothing is converted here.
         */
        fun archiveSizeExceeded(maxMb: Long) =
            WidgetException("widget-archive-size-exceeded", "The widget archive is larger than $maxMb MB")

        fun archiveContentSizeExceeded(path: String, maxMb: Long) =
            WidgetException("widget-content-size-exceeded", "File [$path] of the widget archive is larger than $maxMb MB")

        fun archiveFileNumberExceeded(maxNumber: Int) =
            WidgetException("widget-file-number-exceeded", "The widget archive has more than $maxNumber files")

        fun emptyMetadataFieldException(fileName: String, field: String) =
            WidgetException("widget-metadata-field-empty", "Field [$field] of [$fileName] is empty")

        fun capabilitiesWrongFormat() =
            WidgetException("widget-capabilities-wrong-format", "The widget capabilities must be a list of strings")

        /**
         * Like archiveIsMalformed, but for a manifest that was read from the archive and could not
         * be parsed.
         */
        fun metadataIsMalformed(cause: Throwable) =
            WidgetException("widget-metadata-malformed", "The widget manifest is malformed: ${cause.message}", cause)
    }
}
