/*
 * Declares the concrete bundle kinds and their values. Each field bundle's createValue only makes
 * a named value of its kind; XdBundle.addValue then gives it the next ordinal and links it to the
 * bundle, which makes it one of the bundle's children. The value kinds add their own data: a
 * resolved flag, release facts, a build date, an owner. The user bundle instead points at users
 * and groups, refuses to make values and finds its elements among users by login.
 */
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdNullableLongProp

class XdEnumFieldsBundle(entity: Entity) : XdFieldBundle<XdEnumField>(entity) {
    companion object : XdNaturalEntityType<XdEnumFieldsBundle>(TrackerStore)

    /**
     * Only the name is set here; without the ordinal and bundle that addValue sets, the value
     * belongs to no bundle.
     */
    override fun createValue(name: String): XdEnumField = XdEnumField.new { this.name = name }
}

class XdEnumField(entity: Entity) : XdField(entity) {
    companion object : XdNaturalEntityType<XdEnumField>(TrackerStore)

    /**
     * Enum values, like states, report that they can be shown under a localized name.
     */
    override fun canBeLocalized() = true
}

class XdStatesBundle(entity: Entity) : XdFieldBundle<XdState>(entity) {
    companion object : XdNaturalEntityType<XdStatesBundle>(TrackerStore)

    override fun createValue(name: String): XdState = XdState.new { this.name = name }
}

/** A state of an issue; an issue in a resolved state counts as resolved. */
class XdState(entity: Entity) : XdField(entity) {
    companion object : XdNaturalEntityType<XdState>(TrackerStore)

    override fun canBeLocalized() = true

    var isResolved by xdBooleanProp()
}

class XdProjectVersionsBundle(entity: Entity) : XdFieldBundle<XdProjectVersion>(entity) {
    companion object : XdNaturalEntityType<XdProjectVersionsBundle>(TrackerStore)

    override fun createValue(name: String): XdProjectVersion = XdProjectVersion.new { this.name = name }
}

class XdProjectVersion(entity: Entity) : XdField(entity) {
    companion object : XdNaturalEntityType<XdProjectVersion>(TrackerStore)

    var released by xdBooleanProp()
    var archived by xdBooleanProp()
    /**
     * Null while unset.
     */
    var releaseDate by xdNullableLongProp()
}

class XdBuildsBundle(entity: Entity) : XdFieldBundle<XdBuild>(entity) {
    companion object : XdNaturalEntityType<XdBuildsBundle>(TrackerStore)

    override fun createValue(name: String): XdBuild = XdBuild.new { this.name = name }
}

class XdBuild(entity: Entity) : XdField(entity) {
    companion object : XdNaturalEntityType<XdBuild>(TrackerStore)

    var assembleDate by xdNullableLongProp()
}

class XdOwnedFieldBundle(entity: Entity) : XdFieldBundle<XdOwnedField>(entity) {
    companion object : XdNaturalEntityType<XdOwnedFieldBundle>(TrackerStore)

    override fun createValue(name: String): XdOwnedField = XdOwnedField.new { this.name = name }
}

/** A value that a user owns, such as a subsystem and its responsible developer. */
class XdOwnedField(entity: Entity) : XdField(entity) {
    companion object : XdNaturalEntityType<XdOwnedField>(TrackerStore)

    /**
     * Deleting the owner clears this link and keeps the value.
     */
    var owner: XdUser? by xdLink0_1(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)
}

/** The users a user field chooses from: the listed users and the members of the listed groups. */
class XdUsersBundle(entity: Entity) : XdBundle<XdField>(entity) {
    companion object : XdNaturalEntityType<XdUsersBundle>(TrackerStore)

    /**
     * Deleting a listed user or group drops it from the bundle rather than blocking the delete.
     */
    val individuals by xdLink0_N(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)
    val groups by xdLink0_N(XdUserGroup, onTargetDelete = OnDeletePolicy.CLEAR)

    /**
     * So addValue on a user bundle throws unless findValue finds a child value of that name.
     */
    override fun createValue(name: String): XdField = throw UnsupportedOperationException("A user bundle holds users, not values")

    /**
     * A lookup by name on a user bundle matches a login, not a value name.
     */
    override fun findElement(name: String): XdEntity? = findUser(name)

    /** Every user the bundle gives, the members of its groups included. */
    fun getUsers(): XdQuery<XdUser> =
            (individuals.asSequence() + groups.asSequence().flatMap { it.aggregatedUsers.asSequence() }).distinct().asQuery(XdUser)

    /**
     * The login is trimmed and compared without regard to case, so " Alice " finds alice; members
     * of the groups count too, and the first match wins.
     */
    fun findUser(login: String): XdUser? = getUsers().asSequence().firstOrNull { it.login.equals(login.trim(), true) }
}
