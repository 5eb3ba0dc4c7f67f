package jetbrains.charisma.keyword

import java.util.concurrent.CopyOnWriteArrayList
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.customfields.FieldValueRenderer
import jetbrains.youtrack.api.parser.AliasFlag
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue

/**
 * A field of the search and command language that a part brings besides the issue's attributes and custom
 * fields. Its values are found by their text in the prefix trees [valueTrees]; [aliasMask] tells where its name
 * may stand (see [AliasFlag]).
 */
abstract class BaseField(override val name: String, val aliasMask: Int = FieldAlias.ALL) : IField {
    /**
     * Not backed by a custom field, so there is no prototype and no value renderer.
     */
    override val isPrototyped: Boolean get() = false

    override val customFieldPrototype: Entity? get() = null

    override val valueRenderer: FieldValueRenderer<Any?>? get() = null

    open val isMultivalue: Boolean get() = false

    /** The prefix trees that hold the field's values. */
    open val valueTrees: List<String> get() = emptyList()

    /**
     * Infix `and` binds tighter than `!=`, so this tests whether the flag's bit is set in
     * `aliasMask`.
     */
    fun allows(flag: AliasFlag): Boolean = aliasMask and flag.mask != 0

    /** The texts of the field's values (in lower case). */
    fun valueKeys(): List<String> = valueTrees.flatMap { prefixTrees.keys(it) }.distinct()

    /** The values written as [text] that the field takes in the projects. */
    open fun findValues(text: String, context: IContext, projects: Collection<Entity>?): List<IFieldValue<*>> =
            valueTrees.flatMap { prefixTrees.getValues(it, text.trim()) }.filterIsInstance<IFieldValue<*>>()
                    .filter { acceptsFieldValue(context, null, projects, it) }

    /**
     * By default every value is accepted, so `findValues` keeps every prefix-tree match.
     */
    open fun acceptsFieldValue(context: IContext, activity: IContext.Activity?, projects: Collection<Entity>?, value: IFieldValue<*>): Boolean = true

    /** The issues that have the value; null when the field finds them only one by one ([matchesIssue]). */
    open fun filter(value: IFieldValue<*>, context: IContext, me: Entity?): Iterable<Entity>? = null

    /**
     * Must give an answer for any issue, since `filter` may return null and leave the search to
     * this.
     */
    abstract fun matchesIssue(issue: Entity, value: IFieldValue<*>?, context: IContext, me: Entity?): Boolean

    /** Whether the issue has any value of the field ("has: field"); null when it cannot tell. */
    open fun matchesHasField(issue: Entity, context: IContext, me: Entity): Boolean? = null

    /** Gives the issue a value of the field ([pos]) or takes all away; false when it cannot. */
    open fun addHasField(issue: Entity, pos: Boolean): Boolean = false

    /** The issues that have any value of the field; null when it cannot tell. */
    open fun filterHasField(context: IContext, me: Entity): Iterable<Entity>? = null

    /** Whether a command of the type ("add", "remove", or a plain value when null) may change the field. */
    open fun matchesCommandType(commandType: PredefinedCommandType?): Boolean = allows(AliasFlag.COMMAND)

    /** What runs "add field" without a value; null when the field has none. */
    open fun getAddValueCommandExecutorFactory(context: IContext): ICommandExecutorFactory? = null

    /** What runs "remove field" without a value; null when the field has none. */
    open fun getRemoveValueCommandExecutorFactory(context: IContext): ICommandExecutorFactory? = null

    /** Where the field is named in a query or a command, found from [matchingStart]. */
    open fun createNode(alias: FieldAlias, matchingStart: Int): BaseFieldNode = BaseFieldNode(this, alias, matchingStart)

    override fun toString() = name
}

/** Gives the fields of a part to the search and the commands. */
interface BaseFieldsProvider {
    val fields: Iterable<BaseField>
}

/** The fields of the parts that run, besides the issue's attributes and custom fields. */
object BaseFields {
    /**
     * Copy-on-write, so reading `all` walks a snapshot while parts register or unregister.
     */
    private val providers = CopyOnWriteArrayList<BaseFieldsProvider>()

    fun register(provider: BaseFieldsProvider) {
        // A provider added twice is listed twice, and its fields then appear twice in `all`.
        providers.add(provider)
    }

    fun unregister(provider: BaseFieldsProvider) {
        // Takes away one registration only; a provider that was never added is ignored.
        providers.remove(provider)
    }

    /**
     * Built anew on each read: `savedQueryField` first, then each provider's fields in the order
     * the providers were registered.
     */
    val all: List<BaseField> get() = listOf(savedQueryField) + providers.flatMap { it.fields }
}
