/*
 * Creates an ARGB image, lets the caller's lambda draw on it with a derived font and antialiasing
 * on, then encodes the image as PNG bytes.
 */
package jetbrains.jetpass.avatar

import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.font.TextAttribute
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import javax.imageio.stream.MemoryCacheImageOutputStream

fun renderImage(width: Int, height: Int, font: Font, fontSize: Int, letterSpacing: Double, disableMemoryCache: Boolean = true, draw: (Graphics2D) -> Unit): ByteArray {
    val img = BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR)
    img.createGraphics().also {
        // When letterSpacing is zero or negative, the tracking attribute gets null instead of a
        // value.
        it.font = font.deriveFont(mapOf(
            TextAttribute.TRACKING to if (letterSpacing > 0) letterSpacing else null,
            TextAttribute.SIZE to fontSize
        ))
        it.setRenderingHints(mapOf(
            RenderingHints.KEY_TEXT_ANTIALIASING to RenderingHints.VALUE_TEXT_ANTIALIAS_ON,
            RenderingHints.KEY_ANTIALIASING to RenderingHints.VALUE_ANTIALIAS_ON
        ))

        draw(it)

    }
    return ByteArrayOutputStream().use {
        // With the cache enabled, the PNG is written through a MemoryCacheImageOutputStream.
        // Closing it in use flushes its buffered bytes into the byte array stream before
        // toByteArray reads them.
        if (disableMemoryCache) {
            ImageIO.write(img, "PNG", it)
        } else {
            MemoryCacheImageOutputStream(it).use { ios ->
                ImageIO.write(img, "PNG", ios)
            }
        }
        it.toByteArray()
    }
}
