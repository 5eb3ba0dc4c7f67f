/*
 * Defines the field types that keep one plain value per issue as an entity property, and the
 * registry that finds every type by name. A SimpleFieldType reads text with its parser, stores the
 * value under the prototype's storage name and shows it with its presenter. PeriodFieldType does
 * the same for periods counted in minutes, which Periods parses and formats.
 */
package jetbrains.charisma.customfields.plugin

import jetbrains.charisma.customfields.complex.common.BundleFieldType
import jetbrains.charisma.customfields.complex.user.UserFieldType
import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBuildsBundle
import jetbrains.charisma.customfields.persistence.fields.XdEnumFieldsBundle
import jetbrains.charisma.customfields.persistence.fields.XdOwnedFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersionsBundle
import jetbrains.charisma.customfields.persistence.fields.XdStatesBundle
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.youtrack.timetracking.persistence.XdPeriodProjectCustomField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.persistent.XdIssue
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/** A field with one plain value kept as an entity property. */
open class SimpleFieldType(name: String, private val parser: (String) -> Comparable<*>?, private val presenter: (Any) -> String = { it.toString() }) :
        XdCustomFieldType<Any>(name, false) {
    // An unset property gives an empty list, not a list holding null.
    override fun getValues(issue: Entity, prototype: Entity): List<Any> = listOfNotNull(issue.getProperty(storageName(prototype)))

    override fun setValues(issue: Entity, prototype: Entity, values: Iterable<Any>) {
        // Only the first value is kept. An empty iterable or a null first value deletes the
        // property, and a value that is not Comparable fails the cast.
        val value = values.firstOrNull() as Comparable<*>?
        if (value == null) issue.deleteProperty(storageName(prototype)) else issue.setProperty(storageName(prototype), value)
    }

    // The text is trimmed before the parser sees it, and a parser returns null for text it cannot
    // read.
    override fun parse(field: XdProjectCustomField, text: String): Any? = parser(text.trim())

    override fun newProjectField(prototype: XdAbstractCustomFieldPrototype): XdProjectCustomField = XdProjectCustomField.new {}

    override fun present(value: Any?, level: DetalizationLevel): String = value?.let(presenter) ?: ""

    // Values of the same class compare by their natural order, so 3 comes before 10 for integers.
    // Values of different classes go to the inherited comparison.
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: Any, b: Any): Int = if (a is Comparable<*> && a.javaClass == b.javaClass) (a as Comparable<Any>).compareTo(b) else super.compare(a, b)
}

/** A period kept as minutes and written as "1w 2d 3h 4m" (a week of 5 days of 8 hours). */
object PeriodFieldType : SimpleFieldType("period", { Periods.parsePeriod(it) }, { Periods.formatPeriod((it as Number).toInt()) }) {
    override fun newProjectField(prototype: XdAbstractCustomFieldPrototype): XdProjectCustomField = XdPeriodProjectCustomField.new {}

    /** The issue's period in the field, in minutes; null when unset. */
    fun getValueInMinutes(issue: XdIssue, prototype: XdAbstractCustomFieldPrototype): Int? =
            (prototype.getValue(issue) as Number?)?.toInt()
}

object Periods {
    /**
     * Unit sizes are in minutes, largest first, so a week is 2400 and a day 480. This order pairs
     * each unit with its regex group in parsePeriod and lets formatPeriod take the largest units
     * first.
     */
    private val units = listOf('w' to 5 * 8 * 60, 'd' to 8 * 60, 'h' to 60, 'm' to 1)

    fun parsePeriod(text: String): Int? {
        val trimmed = text.trim().toLowerCase()
        // A bare number is taken as minutes, so "90" gives 90.
        trimmed.toIntOrNull()?.let { return it }
        val match = Regex("^(?:(\\d+)w)?\\s*(?:(\\d+)d)?\\s*(?:(\\d+)h)?\\s*(?:(\\d+)m)?$").find(trimmed) ?: return null
        // The regex also matches empty text, so empty input is turned away here.
        if (trimmed.isEmpty()) return null
        // A missing group counts as 0. For example, "1w 2d 3h 4m" gives 2400 + 960 + 180 + 4 =
        // 3544.
        return units.indices.sumOf { i -> (match.groupValues[i + 1].toIntOrNull() ?: 0) * units[i].second }
    }

    fun formatPeriod(minutes: Int): String {
        // Without this, zero would give an empty string, since every unit's count is zero.
        if (minutes == 0) return "0m"
        var rest = minutes
        return units.mapNotNull { (unit, size) ->
            val n = rest / size
            rest %= size
            if (n > 0) "$n$unit" else null
        }.joinToString(" ")
    }
}

/** The kinds of fields the tracker knows, by name. */
class CustomFieldTypesManager {
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own copy, which reads and
     * writes days in UTC.
     */
    private val dateFormat = ThreadLocal.withInitial { SimpleDateFormat("yyyy-MM-dd").apply { timeZone = TimeZone.getTimeZone("UTC") } }

    /**
     * The date type takes a digits-only text as milliseconds and otherwise a yyyy-MM-dd day;
     * unreadable text gives null. Names ending in [1] hold one value and names ending in [*] hold
     * many.
     */
    val fieldTypes: List<XdCustomFieldType<*>> = listOf(
            SimpleFieldType("string", { it }),
            SimpleFieldType("integer", { it.toIntOrNull() }),
            SimpleFieldType("float", { it.toDoubleOrNull() }),
            SimpleFieldType("date", { t -> t.toLongOrNull() ?: try { dateFormat.get().parse(t).time } catch (e: Exception) { null } },
                    { dateFormat.get().format(Date(it as Long)) }),
            PeriodFieldType,
            BundleFieldType("enum[1]", false, XdEnumFieldsBundle), BundleFieldType("enum[*]", true, XdEnumFieldsBundle),
            BundleFieldType("state[1]", false, XdStatesBundle),
            BundleFieldType("version[1]", false, XdProjectVersionsBundle), BundleFieldType("version[*]", true, XdProjectVersionsBundle),
            BundleFieldType("build[1]", false, XdBuildsBundle), BundleFieldType("build[*]", true, XdBuildsBundle),
            BundleFieldType("ownedField[1]", false, XdOwnedFieldBundle), BundleFieldType("ownedField[*]", true, XdOwnedFieldBundle),
            UserFieldType("user[1]", false), UserFieldType("user[*]", true))

    /**
     * Names match ignoring letter case, and the result is null when none matches.
     */
    fun findType(name: String): CustomFieldType<*, *>? = fieldTypes.firstOrNull { it.name.equals(name, ignoreCase = true) }

    fun getType(name: String): CustomFieldType<*, *> = findType(name) ?: throw IllegalArgumentException("Unknown field type [$name]")
}

val customFieldTypesManager = CustomFieldTypesManager()
