package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.service.api.UrlDAO
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.text.processor.HubTextProcessor
import kotlin.reflect.KProperty1
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getDBName

internal val daoContainer: JetPassDAOContainer by bean()

internal val textProcessor: HubTextProcessor by bean("textProcessor")

private val urlDAO: UrlDAO by bean("urlDAO")

/**
 * Reads a typed value as an entity: each way of finding it is tried in the order given.
 */
class MatchBuilder<E : XdEntity>(val entityType: XdEntityType<E>, val value: String) {
    // Finders run in the order they were added.
    private val finders = ArrayList<() -> E?>()

    /**
     * The value as the entity's id, or one of its former ids.
     */
    fun byResolve() {
        // On a type that is not XdUUIDObjectNaturalEntityType this finder yields null, so the next
        // finder is tried.
        @Suppress("UNCHECKED_CAST")
        finders += { (entityType as? XdUUIDObjectNaturalEntityType<*>)?.resolve(value) as E? }
    }

    /**
     * The value as the property's exact value.
     */
    fun byProperty(property: KProperty1<E, String?>) {
        // The property's stored name is compared for exact equality. When several entities share
        // the value, the first one returned is taken.
        finders += { entityType.all().query(eq(property.getDBName(entityType), value)).firstOrNull() }
    }

    // The sequence is lazy, so finders after the first one that finds an entity never run.
    fun match(): ValueMatcher<E> = finders.asSequence().mapNotNull { it() }.firstOrNull()
        ?.let { ValueMatcher(true, it) } ?: ValueMatcher(false, null)
}

fun <E : XdEntity> XdEntityType<E>.match(value: String, init: MatchBuilder<E>.() -> Unit): ValueMatcher<E> =
    MatchBuilder(this, value).apply(init).match()

/**
 * The values of the entities of the type that contain the typed text, for completion.
 */
fun <E : XdEntity> XdEntityType<E>.suggest(matchedText: String, init: SuggestBuilder<E>.() -> Unit): Iterable<NameOption> =
    SuggestBuilder(this) { all() }.apply(init) suggest matchedText

/**
 * Shows each user with the user's avatar.
 */
fun SuggestBuilder<XdBaseUser>.withUserIcon() {
    getIcon = { urlDAO.getUserAvatarLink(uuid, null, null, null) }
}

/**
 * A value that is any text, completed from the values of the property among the option entities
 * (all entities of the property's type unless given).
 */
inline fun <reified E : XdEntity> KProperty1<E, String?>.pattern(
    placeholder: String,
    group: String,
    noinline getOptionEntities: (() -> XdQuery<E>)? = null,
    noinline initSuggest: (SuggestBuilder<E>.() -> Unit)? = null
): ValuePattern<String> = PropertyValuePattern(kotlinx.dnq.util.getEntityType(E::class.java), this, placeholder, group, getOptionEntities, initSuggest)

class PropertyValuePattern<E : XdEntity>(
    private val entityType: XdEntityType<E>,
    private val property: KProperty1<E, String?>,
    override val placeholder: String,
    private val group: String,
    private val getOptionEntities: (() -> XdQuery<E>)?,
    private val initSuggest: (SuggestBuilder<E>.() -> Unit)?
) : ValuePattern<String> {

    /** A value completed from the property among all entities of its type, the suggestions set up by initSuggest. */
    constructor(placeholder: String, group: String, entityType: XdEntityType<E>, property: KProperty1<E, String?>, initSuggest: SuggestBuilder<E>.() -> Unit) :
        this(entityType, property, placeholder, group, null, initSuggest)

    override val description: String
        get() = group

    // Any text matches; the value need not occur among the entities.
    override fun matcher(value: String): ValueMatcher<String> = ValueMatcher(true, value)

    override fun suggest(matchedText: String): Iterable<NameOption> {
        // The option entities are read again on each suggestion, so suggestions follow changes to
        // the data.
        val builder = SuggestBuilder(entityType, getOptionEntities ?: { entityType.all() })
        builder.group = group
        // Several entities with the same value give one suggestion.
        builder.distinct = true
        @Suppress("UNCHECKED_CAST")
        builder.byProperty(property as KProperty1<E, String>)
        // initSuggest runs last, so it can change the group, distinct setting and property set
        // above.
        initSuggest?.invoke(builder)
        return builder suggest matchedText
    }
}
