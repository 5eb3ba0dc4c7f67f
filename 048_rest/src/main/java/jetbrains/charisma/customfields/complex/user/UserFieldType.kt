/*
 * Stores a user field's values as links from the issue under the link name the type derives from
 * the prototype, and reads them back sorted by login. Parsing and suggestions use the project
 * field's user bundle when it is a bundle field that has one, and all users otherwise. The getter
 * at the end looks up the registered single-user type.
 */
package jetbrains.charisma.customfields.complex.user

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.customfields.plugin.XdCustomFieldType
import jetbrains.charisma.customfields.plugin.customFieldTypesManager
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

/** A field whose values are users of the field's user bundle (any user when it has none). */
class UserFieldType(name: String, multiValue: Boolean) : XdCustomFieldType<XdUser>(name, multiValue) {
    override val bundleType: XdEntityType<XdBundle<*>> get() = XdUsersBundle

    /**
     * The new project field takes the prototype's default bundle when there is one.
     */
    override fun newProjectField(prototype: XdAbstractCustomFieldPrototype): XdProjectCustomField =
            XdBundleProjectCustomField.new { prototype.defaultBundle?.let { bundle = it } }

    override fun getValues(issue: Entity, prototype: Entity): List<XdUser> =
            issue.getLinks(storageName(prototype)).map { it.toXd<XdUser>() }.sortedBy { it.login }

    override fun setValues(issue: Entity, prototype: Entity, values: Iterable<Any>) {
        val link = storageName(prototype)
        // The old links go first, so setting replaces the values, and an empty list clears the
        // field.
        issue.deleteLinks(link)
        // Both entities and users are taken; a single-value field keeps only the first, so [alice,
        // bob] stores alice.
        val users = values.map { if (it is Entity) it.toXd<XdUser>() else it as XdUser }
        (if (isMultiValue) users else users.take(1)).forEach { issue.addLink(link, it.entity) }
    }

    override fun parse(field: XdProjectCustomField, text: String): Any? {
        val bundle = (field as? XdBundleProjectCustomField)?.bundle as? XdUsersBundle
        // Null means no such user, which makes canSetValueString false; the bundle compares the
        // login trimmed and without regard to case.
        return if (bundle != null) bundle.findUser(text) else XdUser.findUser(text.trim())
    }

    override fun present(value: Any?, level: DetalizationLevel): String {
        val user = when (value) {
            is XdUser -> value
            is Entity -> value.toXd<XdUser>()
            else -> return value?.toString() ?: ""
        }
        // Other levels, such as the one for stored text, give the login; a non-user value shows
        // its text, and null shows empty.
        return if (level == DetalizationLevel.BASIC || level == DetalizationLevel.FULL) user.fullName else user.login
    }

    override fun suggestValues(field: XdProjectCustomField): List<Any> {
        val bundle = (field as? XdBundleProjectCustomField)?.bundle as? XdUsersBundle
        // System and guest users are never suggested.
        return (bundle?.getUsers() ?: XdUser.all()).asSequence().filter { !it.isSystem && !it.isGuest }.toList()
    }
}

/** The type of fields that hold one user. */
val singleUserFieldType: CustomFieldType<*, *> get() = customFieldTypesManager.getType("user[1]")
