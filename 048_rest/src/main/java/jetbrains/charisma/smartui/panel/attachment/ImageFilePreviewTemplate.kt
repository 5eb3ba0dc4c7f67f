package jetbrains.charisma.smartui.panel.attachment

import jetbrains.exodus.entitystore.Entity
import webr.framework.url.UrlUtil

/** The previews of attached images. */
class ImageFilePreviewTemplate {
    /** The URL the attachment's image is shown from. */
    fun getAttachmentUrl(attachment: Entity): String = UrlUtil.getPersistentFileUrl(attachment, null, null, false, false)
}
