package jetbrains.youtrack.api.misc

import javax.imageio.ImageIO
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssueAttachment

/** What the tracker reads of attached images. */
class ImageSupport {
    class Dimension(val width: Int, val height: Int)

    /** The width and height of the attached image; 0 x 0 when the content is no image the JDK reads. */
    fun getDimension(attachment: Entity): Dimension {
        /**
         * The blob stream is closed after reading. A missing blob or content ImageIO cannot read
         * gives null, and so 0 x 0.
         */
        val image = attachment.getBlob(XdIssueAttachment.CONTENT)?.use { ImageIO.read(it) }
        return if (image == null) Dimension(0, 0) else Dimension(image.width, image.height)
    }
}
