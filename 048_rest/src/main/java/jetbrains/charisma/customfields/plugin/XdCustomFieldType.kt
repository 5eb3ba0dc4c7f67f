package jetbrains.charisma.customfields.plugin

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.findProjectField
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

/**
 * A type whose fields are prototypes in the tracker's store: it makes them, keeps their defaults and attaches
 * them to projects. The defaults are "canBeEmpty", "emptyFieldText" and, for fields whose values come from a
 * bundle, "defaultBundle".
 */
abstract class XdCustomFieldType<out T : Any>(name: String, multiValue: Boolean) : CustomFieldType<T, XdProjectCustomField>(name, multiValue) {
    /** The kind of bundle the values come from; null when they are plain values. */
    open val bundleType: XdEntityType<XdBundle<*>>? get() = null

    /**
     * Each call makes a new public prototype and does not look for an existing one of that name.
     */
    fun getXdPrototype(name: String): XdCustomFieldPrototype = XdCustomFieldPrototype.new {
        this.name = name
        typeName = this@XdCustomFieldType.name
        isPublic = true
    }

    /** A new project field of the kind this type makes, with its bundle when the prototype has a default one. */
    protected abstract fun newProjectField(prototype: XdAbstractCustomFieldPrototype): XdProjectCustomField

    /**
     * "canBeEmpty" is written as "true" or "false" for `setDefaults` to read back. "defaultBundle"
     * is null when the prototype has no default bundle.
     */
    override fun getDefaults(prototype: XdAbstractCustomFieldPrototype): Map<String, String?> =
            mapOf("canBeEmpty" to prototype.defaultCanBeEmpty.toString(), "emptyFieldText" to prototype.defaultEmptyFieldText) +
                    (if (bundleType != null) mapOf("defaultBundle" to prototype.defaultBundle?.name) else emptyMap())

    override fun setDefaults(prototype: Entity, params: Map<String, String>) {
        val xdPrototype = prototype.toXd<XdAbstractCustomFieldPrototype>()
        // An absent key leaves that default unchanged. `toBoolean` reads anything other than
        // "true" (in any case) as false.
        params["canBeEmpty"]?.let { xdPrototype.defaultCanBeEmpty = it.toBoolean() }
        params["emptyFieldText"]?.let { xdPrototype.defaultEmptyFieldText = it }
        // An unknown bundle name throws before anything is assigned. Types with plain values
        // ignore this key.
        if (bundleType != null) params["defaultBundle"]?.let { xdPrototype.defaultBundle = findBundle(it) }
    }

    /** The bundle of this type's kind with this name. */
    fun findBundle(name: String): XdBundle<*> = bundleType?.all()?.asSequence()?.firstOrNull { it.name == name }
            ?: throw IllegalArgumentException("No bundle [$name] for fields of type [${this.name}]")

    /**
     * Gives the project's existing field when it has one. Otherwise a new field goes after the
     * project's last one: ordinals 0 to 4 give 5, and no fields give 0.
     */
    override fun getProjectCustomField(project: XdProject, prototype: XdAbstractCustomFieldPrototype): XdProjectCustomField =
            project.findProjectField(prototype) ?: newProjectField(prototype).apply {
                ordinal = (project.fields.asSequence().map { it.ordinal }.maxOrNull() ?: -1) + 1
                this.project = project
                this.prototype = prototype
                // The prototype's defaults are copied only here, when the field is made; a field
                // the project already has keeps its own settings.
                canBeEmpty = prototype.defaultCanBeEmpty
                emptyFieldText = prototype.defaultEmptyFieldText
                isPrivate = prototype.defaults.isPrivate
            }
}
