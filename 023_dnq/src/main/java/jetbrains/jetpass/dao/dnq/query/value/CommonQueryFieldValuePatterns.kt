/*
 * Defines the value patterns for query fields, each turning typed text into a value through
 * matcher and offering completions through suggest. A match is ValueMatcher(true, value), and a
 * miss is ValueMatcher(false, null), or an empty list for entity types. The event-type,
 * entity-type, auth-module, auth-module-type and group patterns read the store on every call. The
 * date and number patterns only parse the text and suggest nothing. Each suggestion carries the
 * index where the typed text was found in the offered name.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEventType
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.sortedBy
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat

/**
 * Matches against every event type but suggests only the three listed ones, by lowercased name.
 */
object auditEventTypeQueryFieldValuePattern : ValuePattern<XdEventType> {
    override val placeholder get() = "{event}"
    override val description get() = "kind of change: create, update or remove"

    /**
     * Compares ignoring case, so "update" and "UPDATE" find the same type; the first equal name
     * wins.
     */
    override fun matcher(value: String): ValueMatcher<XdEventType> =
        XdEventType.all().asSequence().firstOrNull { it.name.equals(value, ignoreCase = true) }
            ?.let { ValueMatcher(true, it) } ?: ValueMatcher(false, null)

    /**
     * Keeps a name only if the text occurs in it, and passes that index on. For example, "re"
     * gives "create" at 1 and "remove" at 0, while empty text gives every name at 0.
     */
    override fun suggest(matchedText: String): Iterable<NameOption> =
        listOf(XdEventType.CREATE, XdEventType.UPDATE, XdEventType.REMOVE).map { it.name.lowercase() }
            .mapNotNull { name -> name.indexOf(matchedText, ignoreCase = true).takeIf { it >= 0 }?.let { NameOption(name, "Events", it, "Events") } }
}

/**
 * The stored type of the entities an event is about; one name may stand for several types.
 */
object entityTypeQueryFieldValuePattern : ValuePattern<List<String>> {
    override val placeholder get() = "{entityType}"
    override val description get() = "entity type"

    /**
     * Scans the target types of all stored events on every call, dropping nulls and duplicates, so
     * matcher and suggest each pay for a full scan.
     */
    private fun knownTypes(): List<String> = XdEvent.all().asSequence().mapNotNull { it.targetType }.distinct().toList()

    override fun matcher(value: String): ValueMatcher<List<String>> {
        // A type matches by its whole name or by that name without a leading "JP", both ignoring
        // case. For example, "user" and "jpuser" both find "JPUser". removePrefix is
        // case-sensitive, so "jpUser" keeps its prefix and matches only as a whole.
        val types = knownTypes().filter { it.equals(value, ignoreCase = true) || it.removePrefix("JP").equals(value, ignoreCase = true) }
        // Several stored types can match one text; with none, the result is a miss carrying an
        // empty list.
        return ValueMatcher(types.isNotEmpty(), types)
    }

    /**
     * Offers the full stored names, prefix included, and matches the text anywhere in them.
     */
    override fun suggest(matchedText: String): Iterable<NameOption> = knownTypes().mapNotNull { type ->
        type.indexOf(matchedText, ignoreCase = true).takeIf { it >= 0 }?.let { NameOption(type, "Entity Types", it, "Entity Types") }
    }
}

object authModuleQueryFieldValuePattern : ValuePattern<XdAuthModule> {
    override val placeholder get() = "{authModule}"
    override val description get() = "auth module id or name"

    /**
     * Tries the text as an id first; the exact name is queried only when no module resolves.
     */
    override fun matcher(value: String): ValueMatcher<XdAuthModule> = XdAuthModule.match(value) {
        byResolve()
        byProperty(XdAuthModule::name)
    }

    /**
     * Completion by module name, grouped under "Auth Modules".
     */
    override fun suggest(matchedText: String): Iterable<NameOption> = XdAuthModule.suggest(matchedText) {
        group = "Auth Modules"
        byProperty(XdAuthModule::name)
    }
}

/**
 * The kind of an auth module, e.g. "ldap"; any text is read as a kind.
 */
object authModuleTypeQueryFieldValuePattern : ValuePattern<String> {
    override val placeholder get() = "{authModuleType}"
    override val description get() = "auth module type"

    /**
     * Every text is accepted, even empty or unknown, without checking stored modules.
     */
    override fun matcher(value: String): ValueMatcher<String> = ValueMatcher(true, value)

    /**
     * Offers each distinct type held by a stored module; toList runs the scan at once.
     */
    override fun suggest(matchedText: String): Iterable<NameOption> =
        XdAuthModule.all().asSequence().map { it.type }.distinct().mapNotNull { type ->
            type.indexOf(matchedText, ignoreCase = true).takeIf { it >= 0 }?.let { NameOption(type, "Auth Module Types", it, "Auth Module Types") }
        }.toList()
}

object groupQueryFieldValuePattern : ValuePattern<XdBaseUserGroup> {
    override val placeholder get() = "{group}"
    override val description get() = "group id or name"

    /**
     * Resolves the text as a group id first, then falls back to an exact name.
     */
    override fun matcher(value: String): ValueMatcher<XdBaseUserGroup> = XdBaseUserGroup.match(value) {
        byResolve()
        byProperty(XdBaseUserGroup::name)
    }

    override fun suggest(matchedText: String): Iterable<NameOption> = XdBaseUserGroup.suggest(matchedText) {
        group = "Groups"
        // Suggestions are listed in name order.
        sort = { sortedBy(XdBaseUserGroup::name) }
        byProperty(XdBaseUserGroup::name)
    }
}

/**
 * A moment as an ISO 8601 date or date and time, e.g. 2020-01-31 or 2020-01-31T10:00, or as
 * milliseconds since 1970.
 */
object dateTimeQueryFieldValuePattern : ValuePattern<DateTime> {
    override val placeholder get() = "{dateTime}"
    override val description get() = "date and time, e.g. 2020-01-31T10:00"

    override fun matcher(value: String): ValueMatcher<DateTime> {
        // Text that parses as a Long is read as milliseconds before any ISO parse is tried. So
        // "20200131" becomes a moment about five and a half hours after the start of 1970, not a
        // date.
        val moment = value.toLongOrNull()?.let { DateTime(it) }
            ?: try { ISODateTimeFormat.dateTimeParser().parseDateTime(value) } catch (e: IllegalArgumentException) { null }
        // A parse failure leaves moment null, which gives a miss rather than an exception.
        return ValueMatcher(moment != null, moment)
    }

    override fun suggest(matchedText: String): Iterable<NameOption> = emptyList()
}

object numberQueryFieldValuePattern : ValuePattern<Long> {
    override val placeholder get() = "{number}"
    override val description get() = "number"

    /**
     * Text outside the Long range, with spaces, or with a fraction gives a miss.
     */
    override fun matcher(value: String): ValueMatcher<Long> = value.toLongOrNull().let { ValueMatcher(it != null, it) }

    override fun suggest(matchedText: String): Iterable<NameOption> = emptyList()
}
