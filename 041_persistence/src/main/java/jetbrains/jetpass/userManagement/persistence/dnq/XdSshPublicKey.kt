package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredBlobStringProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** A user's public SSH key: the Base64 key data, its comment and fingerprint. */
class XdSshPublicKey(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdSshPublicKey>("JPSshPublicKey")

    /**
     * The key belongs to its user as a child.
     */
    var user: XdBaseUser by xdParent(XdBaseUser::sshPublicKeys)
    var data by xdRequiredBlobStringProp()
    /**
     * A null comment is left out of openSshKey, giving the data alone. An empty comment still adds
     * a trailing space.
     */
    var comment by xdStringProp()
    var fingerPrint by xdRequiredStringProp()

    /** The key in the OpenSSH line form: data, then the comment when there is one. */
    val openSshKey: String
        get() = listOfNotNull(data, comment).joinToString(" ")
}
