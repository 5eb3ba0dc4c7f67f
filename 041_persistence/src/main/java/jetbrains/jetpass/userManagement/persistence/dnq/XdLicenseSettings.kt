package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.query.size
import jetbrains.ring.license.reader.LicenseReader

/** A licence of a service: its name and key, the users it is given to and the groups whose new members get it. */
class XdLicenseSettings(entity: Entity) : XdSettings(entity, TYPE) {
    companion object : XdUUIDObjectNaturalEntityType<XdLicenseSettings>("JPLicenseSettings") {
        const val TYPE = "license"
    }

    var licenseName by xdStringProp(trimmed = true)
    var licenseKey by xdStringProp(trimmed = true)
    var service: XdService? by xdLink0_1(XdService, onTargetDelete = CLEAR)
    /**
     * Paired with XdBaseUser.licenses, so adding here adds on the user's side too. A key for 10
     * users with 7 linked gives availableLicenses 3; it turns negative when more are linked.
     */
    val users: XdMutableQuery<XdBaseUser> by xdLink0_N(XdBaseUser::licenses, onDelete = CLEAR, onTargetDelete = CLEAR)
    /**
     * Deleting a group only drops it from this list.
     */
    val autoJoinGroups: XdMutableQuery<XdBaseUserGroup> by xdLink0_N(XdBaseUserGroup, onDelete = CLEAR, onTargetDelete = CLEAR)

    /** How many more users the licence allows; reading it decodes the key, which fails for a key that can't be read. */
    val availableLicenses: Int
        get() = LicenseReader().read(licenseName, licenseKey).userCount - users.size()

    /**
     * Falls back to the type "license" when no name is set.
     */
    override val presentation: String
        get() = licenseName ?: type
}
