/*
 * A Spring service that fills the parser's SPRINT prefix tree. One installer holds the individual
 * sprints and is driven by entity events. Two others add the default and current sprint keywords
 * for a locale. The post-construct hook must create the event-driven installer before install or
 * the show/hide methods run, because that property is lateinit. On a locale change only the
 * keyword installers are swapped.
 */
package jetbrains.youtrack.agile.persistence.parser

import java.util.Locale
import javax.annotation.PostConstruct
import jetbrains.charisma.parser.filter.PrefixTreeInstaller
import jetbrains.exodus.database.IEventsMultiplexer
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import jetbrains.youtrack.gaprest.db.util.asIterable
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("sprintFieldType")
class SprintFieldType : PrefixTreeInstaller<Any, Any>("SPRINT"), IPrefixTreeInstaller, ITranslator {

    @Autowired
    lateinit var eventsMultiplexer: IEventsMultiplexer

    private lateinit var sprintValueInstaller: SprintsInstaller
    private val defaultSprintValueInstaller = DefaultSprintFieldValueInstaller()
    private val currentSprintValueInstaller = CurrentSprintFieldValueInstaller()

    val aloneField: SprintAloneField = SprintAloneField("Sprint")

    override fun install() {
        // Seeds the tree with every sprint that exists at this point.
        sprintValueInstaller.install(XdSprint.all().asIterable())
        defaultSprintValueInstaller.install()
        currentSprintValueInstaller.install()
    }

    override fun toLocale(fromLocale: Locale, tolocale: Locale) {
        // For each keyword installer, the old locale's entries are removed before the new locale's
        // entries are installed.
        currentSprintValueInstaller.uninstall(fromLocale)
        currentSprintValueInstaller.install(tolocale)
        defaultSprintValueInstaller.uninstall(fromLocale)
        defaultSprintValueInstaller.install(tolocale)
    }

    override fun getOrdinal(): Int = 100

    @PostConstruct
    fun listen() {
        // The installer needs the autowired multiplexer, so it is created here rather than at
        // construction time, when injection has not happened yet.
        sprintValueInstaller = SprintsInstaller(eventsMultiplexer)
        sprintValueInstaller.listen()
    }

    /**
     * hideSprint and showSprint remove or add a single sprint's entry. Calling either before
     * listen throws Kotlin's uninitialized-property exception.
     */
    fun hideSprint(sprint: XdSprint) = sprintValueInstaller.removeSprint(sprint)


    fun showSprint(sprint: XdSprint) = sprintValueInstaller.addSprint(sprint)

}
