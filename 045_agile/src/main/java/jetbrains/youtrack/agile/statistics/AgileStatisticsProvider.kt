/*
 * Builds a fixed map of named integer counters about agile boards, sprints and users' board
 * profiles, exposed through the intParams property of StatisticsCommonParamsProvider. Each read of
 * the property opens one transaction on the transient store and recomputes every counter inside
 * it. Board counts walk all boards as in-memory sequences and test each board's settings in
 * Kotlin. Profile, sprint and sprint-mode counts are instead built as store queries and sized with
 * roughSize. No state is kept between calls.
 */
package jetbrains.youtrack.agile.statistics

import jetbrains.charisma.customfields.simple.common.periodFieldType
import jetbrains.charisma.customfields.simple.common.floatFieldType
import jetbrains.charisma.customfields.simple.common.integerFieldType
import jetbrains.charisma.statistics.StatisticsCommonParamsProvider
import jetbrains.exodus.query.LinkNotNull
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdAgileUserProfile
import jetbrains.youtrack.agile.persistence.XdInaccessibleAgileUserProfile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.color.XdProjectBasedColorCoding
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeBasedSwimlaneSettings
import jetbrains.youtrack.agile.persistence.swimlane.XdIssueBasedSwimlaneSettings
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.query
import kotlinx.dnq.query.roughSize
import kotlinx.dnq.query.size
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.util.getEntityType
import org.springframework.stereotype.Service

/**
 * Registered as a Spring bean so the statistics code can find it as a
 * StatisticsCommonParamsProvider.
 */
@Service
class AgileStatisticsProvider : StatisticsCommonParamsProvider {
    /**
     * Custom getter with no backing field, so every access reruns all the queries below.
     */
    override val intParams: Map<String, Int>
        get() = DnqUtils.getTransientStore().transactional {
            // Captured once so each board's estimation field type can be compared against it in
            // the period-estimation filter.
            val pFieldType = periodFieldType
            // Base set for the card-size and collapsed-column counters: profiles whose owner is
            // not banned, that have a last visited board, and that are not inaccessible profiles.
            val activeProfilesWithAgile = XdAgileUserProfile.filter {
                (it.owner.banned ne true) and (it.lastVisitedAgile ne null)
            }.exclude(XdInaccessibleAgileUserProfile.all())

            // Holds a sequence of every board, not a number, and several filter-and-count chains
            // below reuse it.
            val boardsCount = XdAgile.all().asSequence()
            // Only boards with a non-null timePrototype, which lets the estimation-type filters
            // below dereference it with !!.
            val boardsWithEstimation = XdAgile.filter { it.timePrototype ne null }.asSequence()

            // A null swimlaneSettings counts as disabled, and the no-swimlanes counter uses the
            // exact negation, so those two counts add up to the board total.
            val boardsWithSwimlanes = boardsCount.filter {
                it.swimlaneSettings?.enabled == true
            }

            // LinkNotNull takes the raw database link name, so it is resolved from the property
            // and its entity type.
            val collapsedColumnsDbName = XdAgileUserProfile::collapsedColumns.getDBName(
                XdAgileUserProfile::class.getEntityType()
            )

            mapOf(
                "ytsa-BoardsCount" to boardsCount.count(),

                // Feature usage statistics
                "ytsa-UsersWithSBoards" to activeProfilesWithAgile.filter { it.detailLevel eq XdAgileUserProfile.CARD_SIZE_S }.roughSize(),
                "ytsa-UsersWithMBoards" to activeProfilesWithAgile.filter { it.detailLevel eq XdAgileUserProfile.CARD_SIZE_M }.roughSize(),
                "ytsa-UsersWithLBoards" to activeProfilesWithAgile.filter { it.detailLevel eq XdAgileUserProfile.CARD_SIZE_L }.roughSize(),
                "ytsa-UsersWithXLBoards" to activeProfilesWithAgile.filter { it.detailLevel eq XdAgileUserProfile.CARD_SIZE_XL }.roughSize(),
                "ytsa-UsersWithCollapsedColumns" to activeProfilesWithAgile.query(
                    LinkNotNull(collapsedColumnsDbName)
                ).roughSize(),

                "ytsa-SprintsCount" to XdSprint.filter {
                    // Counts sprints only on boards with sprints enabled that are neither archived
                    // nor obsolete. Because ne(true) also matches null, unset flags count as
                    // false.
                    it.agile.disableSprints.ne(true) and
                            it.archived.ne(true) and
                            it.obsolete.ne(true)
                }.roughSize(),

                "ytsa-MultiProjectBoardsCount" to boardsCount.filter { it.projects.size() > 1 }.count(),

                "sprintsEnabledWithoutDef" to XdAgile.filter {
                    // The five sprint-mode counters split boards by disableSprints and isExplicit,
                    // each treated as false when unset. For example, a board with both flags unset
                    // lands only in sprintsEnabledWithField.
                    it.disableSprints.ne(true) and
                            it.defaultSprint.eq(null) and
                            it.isExplicit.eq(true)
                }.roughSize(),
                "sprintsEnabledWithDef" to XdAgile.filter {
                    it.disableSprints.ne(true) and
                            it.defaultSprint.ne(null) and
                            it.isExplicit.eq(true)
                }.roughSize(),
                "sprintsEnabledWithField" to XdAgile.filter {
                    it.disableSprints.ne(true) and
                            it.isExplicit.ne(true)
                }.roughSize(),
                "sprintsDisabledWithQuery" to XdAgile.filter {
                    it.disableSprints.eq(true) and
                            it.isExplicit.ne(true)
                }.roughSize(),
                "sprintsDisabledWithManuallyAssigned" to XdAgile.filter {
                    it.disableSprints.eq(true) and
                            it.isExplicit.eq(true)
                }.roughSize(),

                "boardsCountWithEstimation" to boardsWithEstimation.count(),
                "boardsCountWithIntEstimation" to boardsWithEstimation.filter { it.timePrototype!!.type == integerFieldType }
                    .count(),
                "boardsCountWithFloatEstimation" to boardsWithEstimation.filter { it.timePrototype!!.type == floatFieldType }
                    .count(),
                "boardsCountWithPeriodEstimation" to boardsWithEstimation.filter { it.timePrototype!!.type == pFieldType }
                    .count(),

                "boardsCountWithProjectBasedCc" to boardsCount.filter {
                    // Matches only boards whose color coding is the project-based kind.
                    it.colorCoding != null && it.colorCoding is XdProjectBasedColorCoding
                }.count(),

                "boardsCountWithNoSwimlanes" to boardsCount.filter { it.swimlaneSettings?.enabled != true }.count(),
                "boardsCountWithIssueBasedSwimlanes" to boardsWithSwimlanes.filter {
                    // Only boards with swimlanes enabled reach here, split by settings subtype.
                    it.swimlaneSettings is XdIssueBasedSwimlaneSettings
                }.count(),
                "boardsCountWithAttributeBasedSwimlanes" to boardsWithSwimlanes.filter {
                    it.swimlaneSettings is XdAttributeBasedSwimlaneSettings
                }.count(),
                "boardsCountWithProjectBasedSwimlanes" to boardsWithSwimlanes.filter {
                    val ss = it.swimlaneSettings
                    // These boards also fall under the attribute-based counter above, so the
                    // swimlane-type counts overlap rather than partition.
                    ss is XdAttributeBasedSwimlaneSettings && ss.field == null
                }.count()
            )
        }
}
