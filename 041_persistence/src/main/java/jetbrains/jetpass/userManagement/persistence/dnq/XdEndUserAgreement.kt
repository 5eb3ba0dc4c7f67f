package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdStringProp

/** The agreement users accept: its text or URL, and its version; consents older than the major version count no more. */
class XdEndUserAgreement(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdEndUserAgreement>("JPEndUserAgreement")

    var enabled by xdBooleanProp()
    var text by xdStringProp()
    var url by xdStringProp(trimmed = true)
    /**
     * Copied into each consent on acceptance; a consent counts while its majorVersion matches
     * this. Unset ints read as 0.
     */
    var majorVersion by xdIntProp()
    var minorVersion by xdIntProp()
    var requiredForREST by xdBooleanProp()
    var updateTime by xdDateTimeProp()
}
