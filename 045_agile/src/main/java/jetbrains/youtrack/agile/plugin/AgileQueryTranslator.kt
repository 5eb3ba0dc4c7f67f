/*
 * When the locale changes, rewrites each agile board's explicit query into the target locale
 * through the saved-search translator. The board owner's entity is passed along, and each
 * translated query is written back to the board.
 */
package jetbrains.youtrack.agile.plugin

import jetbrains.charisma.smartui.parser.search.SavedSearchesTranslator
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.api.l10n.ITranslator
import kotlinx.dnq.query.asSequence
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import java.util.Locale

@Component
class AgileQueryTranslator : ITranslator {

    @Autowired
    lateinit var savedSearchTranslator: SavedSearchesTranslator

    companion object : KLogging()

    override fun toLocale(fromLocale: Locale, tolocale: Locale) {

        XdAgile.all().asSequence().forEach {
            // Boards whose query is null or empty are skipped and keep their value.
            if (!it.explicitQuery.isNullOrEmpty()) {
                logger.info("Translating query for board ${it.name}")
                it.explicitQuery = savedSearchTranslator.translateQuery(it.explicitQuery, fromLocale, tolocale, it.owner.entity)
            }
        }
    }

    override fun getOrdinal() = 3
}
