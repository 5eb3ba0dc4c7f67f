/*
 * Stores a file's MIME type and its bytes. The bytes are kept Base64-encoded in a required blob
 * string that only the content accessor reads or writes.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredBlobStringProp
import kotlinx.dnq.xdRequiredStringProp
import java.util.Base64

/** A stored file (an icon or an avatar image): its type and content. */
class XdFile(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdFile>("JPFile", SpringStoreContainer) {
        /**
         * Both required values are set inside the creation block, so the entity is never flushed
         * without them.
         */
        fun new(mimeType: String, content: ByteArray): XdFile = new {
            this.mimeType = mimeType
            this.content = content
        }
    }

    var mimeType by xdRequiredStringProp()
    private var data by xdRequiredBlobStringProp()

    /**
     * Every read decodes the whole blob again and every write encodes it again; for example, 3
     * bytes become 4 Base64 characters.
     */
    var content: ByteArray
        get() = Base64.getDecoder().decode(data)
        set(value) {
            data = Base64.getEncoder().encodeToString(value)
        }
}
