package jetbrains.youtrack.agile.persistence.parser

import java.util.Locale
import jetbrains.charisma.keyword.prefixTrees
import jetbrains.charisma.parser.filter.BaseFieldValue
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.parser.api.IPredicate
import jetbrains.youtrack.parser.impl.CharSequenceIterable

/** The default sprint of the board the field names, written as its localized keyword. */
class DefaultSprintFieldValue(name: String, matchingStart: Int) :
        BaseFieldValue<String>(Localization.defaultSprintKey, name, localizer.localizedMsgInServerLocale("SprintFieldValue.Sprints"), matchingStart)

/** The current sprint of the board the field names, followed when the query runs. */
class CurrentSprintFieldValue(name: String, matchingStart: Int) :
        BaseFieldValue<String>(Localization.currentSprintKey, name, localizer.localizedMsgInServerLocale("SprintFieldValue.Sprints"), matchingStart)

/** Keeps a sprint keyword, in the words of a locale, in the SPRINT prefix tree. */
abstract class SprintKeywordInstaller(private val key: String) {
    /**
     * Makes the value stored under the keyword's localized name.
     */
    abstract fun createValue(name: String): BaseFieldValue<String>

    private fun name(locale: Locale) = localizer.getMsgInLocale(key, locale)

    /**
     * Uses the server locale. uninstall has no such default, so pass this same locale to remove
     * the keyword.
     */
    fun install() = install(localizer.serverLocale)

    fun install(locale: Locale) {
        // Does nothing when the SPRINT tree is not there; the key and the value both use the word
        // of the given locale.
        prefixTrees.getTree(SprintPrefixTreeCreator.SPRINT)?.addValue(name(locale), createValue(name(locale)))
    }

    fun uninstall(locale: Locale) {
        // Removes only values under this locale's word whose field value is this key, so other
        // values under the same word stay.
        prefixTrees.getTree(SprintPrefixTreeCreator.SPRINT)?.removeValues(CharSequenceIterable(name(locale)),
                IPredicate<Any> { (it as? BaseFieldValue<*>)?.fieldValue == key })
    }
}

class DefaultSprintFieldValueInstaller : SprintKeywordInstaller(Localization.defaultSprintKey) {
    override fun createValue(name: String) = DefaultSprintFieldValue(name, 0)
}

class CurrentSprintFieldValueInstaller : SprintKeywordInstaller(Localization.currentSprintKey) {
    override fun createValue(name: String) = CurrentSprintFieldValue(name, 0)
}
