/*
 * Chooses names for new attachments that do not clash with existing ones. It scans the files
 * already on an issue plus those on the current user's draft comment, and appends a number to the
 * base name. The index function finds that number, and the name builder joins base name, number
 * and extension.
 */
package jetbrains.youtrack.rest.issue

import jetbrains.charisma.persistent.getXdLoggedInUser
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueAttachment

import kotlinx.dnq.query.asIterable

import org.apache.commons.io.FilenameUtils
import org.apache.commons.lang.math.NumberUtils

/**
 * Returns one more than the highest number found after desiredName among files whose extension
 * matches, ignoring case. For example, shot.png counts as 1 and shot2.png as 2, so shot/png yields
 * 3. Tails such as shotty parse to -1 and are ignored.
 */
fun XdIssue.getUniqueAttachmentIndex(desiredName: String?, desiredExtension: String?): Int {
    if (desiredName.isNullOrEmpty()) {
        return 1
    }

    var attachmentIndex = 1
    val comment = getXdLoggedInUser().getDraftComment(this)
    val commentAttachments = comment?.attachments?.asIterable() ?: emptyList()
    val attachments: List<XdIssueAttachment> = this.attachments.asIterable() + commentAttachments
    for (file in attachments) {
        val baseName = FilenameUtils.getBaseName(file.name)
        if (baseName.startsWith(desiredName!!)) {
            val extension = FilenameUtils.getExtension(file.name)
            // Files without an extension never raise the index.
            if (extension.isNullOrEmpty()) {
                continue
            }
            if (extension.equals(desiredExtension, ignoreCase = true)) {
                val fileNameTail = baseName.substring(desiredName.length)
                val fileNumericTail = if (fileNameTail.isEmpty()) 1 else NumberUtils.toInt(fileNameTail, -1)
                if (fileNumericTail >= attachmentIndex) {
                    attachmentIndex = fileNumericTail + 1
                }
            }
        }
    }
    return attachmentIndex
}

fun XdIssue.getUniqueAttachmentName(baseName: String, extension: String?): String {
    val idx = getUniqueAttachmentIndex(baseName, extension)
    return getUniqueAttachmentName(idx, baseName, extension)
}

/**
 * An index of 1 or less yields the bare base name. With extension pdf, index 3 turns report into
 * report3.pdf.
 */
fun getUniqueAttachmentName(idx: Int, baseName: String, extension: String?): String {
    val name = if (idx > 1) {
        baseName + idx
    } else {
        baseName
    }

    return if (extension.isNullOrEmpty()) baseName else "$name.$extension"
}
