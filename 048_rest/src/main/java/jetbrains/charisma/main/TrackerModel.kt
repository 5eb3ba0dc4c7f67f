/*
 * Holds the full list of entity types and opens the store. Opening registers the types with the
 * DNQ model, wraps a Xodus store on the folder in a transient store, publishes it as
 * TrackerStore.store and attaches an EventRecorder. It then seeds a banned guest and an
 * administrator with the admin role in one transaction. The steps depend on their order: types are
 * registered before the metadata is initialized, and the store is published before the seeding
 * runs. Users are found by login before any is made, so reopening an existing store adds nobody.
 */
package jetbrains.charisma.main

import jetbrains.charisma.customfields.complex.common.XdFieldValue
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdAgileColumn
import jetbrains.youtrack.agile.persistence.XdAgileColumnFieldValue
import jetbrains.youtrack.agile.persistence.XdAgileUserProfile
import jetbrains.youtrack.agile.persistence.XdAgileUserProfileSprint
import jetbrains.youtrack.agile.persistence.XdInaccessibleAgileUserProfile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.XdStateSortOrder
import jetbrains.youtrack.agile.persistence.XdUserSwimlaneSettings
import jetbrains.youtrack.agile.persistence.XdWipLimit
import jetbrains.youtrack.agile.persistence.card.XdCardField
import jetbrains.youtrack.agile.persistence.card.XdCardFieldPresentation
import jetbrains.youtrack.agile.persistence.card.XdCardSettings
import jetbrains.youtrack.agile.persistence.color.XdCardColorCoding
import jetbrains.youtrack.agile.persistence.color.XdFieldBasedColorCoding
import jetbrains.youtrack.agile.persistence.color.XdProjectBasedColorCoding
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeBasedSwimlaneSettings
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeValue
import jetbrains.youtrack.agile.persistence.swimlane.XdIssueBasedSwimlaneSettings
import jetbrains.youtrack.agile.persistence.swimlane.XdSwimlaneSettings
import jetbrains.youtrack.core.persistent.order.XdSortOrder
import jetbrains.youtrack.persistent.XdSuperUser
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import java.io.File
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.charisma.customfields.persistence.fields.XdBuildsBundle
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdEnumField
import jetbrains.charisma.customfields.persistence.fields.XdEnumFieldsBundle
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdOwnedField
import jetbrains.charisma.customfields.persistence.fields.XdOwnedFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersionsBundle
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.charisma.customfields.persistence.fields.XdStatesBundle
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.exodus.entitystore.PersistentEntityStores
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.event.persistent.EventRecorder
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.persistent.XdEventType
import jetbrains.youtrack.persistent.XdBaseIssueComment
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.XdReportError
import jetbrains.youtrack.reports.impl.XdReportState
import jetbrains.youtrack.reports.impl.agile.burndown.XdBurndownReport
import jetbrains.youtrack.reports.impl.agile.cumulative.XdCumulativeFlowReport
import jetbrains.youtrack.reports.impl.distribution.flat.XdFlatDistributionReport
import jetbrains.youtrack.reports.impl.distribution.matrix.XdMatrixReport
import jetbrains.youtrack.reports.impl.distribution.transition.XdAbstractTransitionReport
import jetbrains.youtrack.reports.impl.elka.XdElkaReport
import jetbrains.youtrack.reports.impl.elka.XdElkaSeries
import jetbrains.youtrack.reports.impl.history.interval.XdAbstractIntervalReport
import jetbrains.youtrack.reports.impl.history.rate.XdRateReport
import jetbrains.youtrack.reports.impl.time.simple.XdTimeReport
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdIssueCommentDraft
import jetbrains.youtrack.persistent.XdIssueFolder
import jetbrains.youtrack.persistent.XdIssueLink
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.persistent.XdWatchFolder
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.persistent.security.XdUserRole
import jetbrains.youtrack.timetracking.persistence.XdPeriodProjectCustomField
import jetbrains.youtrack.timetracking.persistence.XdTimeTrackingSettings
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.util.initMetaData
import mu.KLogging

/** Opens the tracker's entity store in a folder, keeping the history of its issues, and makes the entities a new store starts with. */
object TrackerModel : KLogging() {
    /** Every entity type of the tracker, base types first. */
    val entityTypes: List<XdEntityType<*>> = listOf(
            XdUserGroup, XdUser, XdSuperUser, XdRole, XdUserRole, XdIssueFolder, XdWatchFolder, XdProject, XdIssueTag, XdSavedQuery,
            XdIssue, XdBaseIssueComment, XdIssueComment, XdIssueCommentDraft, XdIssueAttachment,
            XdIssueLinkPrototype, XdIssueLink,
            XdBundle, XdEnumFieldsBundle, XdStatesBundle, XdProjectVersionsBundle, XdBuildsBundle, XdOwnedFieldBundle, XdUsersBundle,
            XdField, XdEnumField, XdState, XdProjectVersion, XdBuild, XdOwnedField,
            XdAbstractCustomFieldPrototype, XdCustomFieldPrototype, XdProjectCustomField, XdBundleProjectCustomField,
            XdPeriodProjectCustomField, XdWorkItemType, XdTimeTrackingSettings, XdEventType, XdAbstractEvent,
            XdReportState, XdReportError, XdReport, XdFlatDistributionReport, XdMatrixReport, XdAbstractTransitionReport,
            XdAbstractIntervalReport, XdRateReport, XdElkaReport, XdElkaSeries, XdBurndownReport, XdCumulativeFlowReport, XdTimeReport,
            XdSortOrder, XdFieldValue, XdAgile, XdSprint, XdAgileColumn, XdAgileColumnFieldValue, XdWipLimit, XdSwimlaneSettings,
            XdAttributeBasedSwimlaneSettings, XdIssueBasedSwimlaneSettings, XdAttributeValue, XdUserSwimlaneSettings, XdCardSettings,
            XdCardField, XdCardFieldPresentation, XdCardColorCoding, XdFieldBasedColorCoding, XdProjectBasedColorCoding,
            XdAgileUserProfile, XdInaccessibleAgileUserProfile, XdAgileUserProfileSprint, XdStateSortOrder)

    /**
     * The login of the tracker's administrator: that of the hub's administrator, whose password the hub keeps, as the hub's
     * parameter resolves it (its keys in its order: `jetbrains.hub.admin.login`, then `jetbrains.jetpass.admin.login`).
     */
    val rootLogin: String get() = System.getProperty("jetbrains.hub.admin.login") ?: System.getProperty("jetbrains.jetpass.admin.login", "admin")

    /**
     * Opens (or makes) the store in the folder. A new store gets the all-users group, the roles, the
     * link types, a banned guest and the administrator [rootLogin].
     */
    fun open(directory: File): TransientEntityStoreImpl {
        // mkdirs returns false for a folder that already exists; the result is ignored, so an
        // existing data folder is reused.
        directory.mkdirs()
        // Registration must come before initMetaData reads XdModel.hierarchy; a type missing from
        // entityTypes is not registered here.
        entityTypes.forEach { XdModel.registerType(it) }
        val store = TransientEntityStoreImpl()
        // The transient store works on top of this persistent store, which is opened on the given
        // folder.
        store.persistentStore = PersistentEntityStores.newInstance(directory)
        // Set before initMetaData and the transaction, so code that reaches the store through
        // TrackerStore.store during them gets this one. It replaces any store an earlier open set.
        TrackerStore.store = store
        // Ties the registered type hierarchy to this store.
        initMetaData(XdModel.hierarchy, store)
        // The recorder is in place before the seeding transaction below runs.
        store.addListener(EventRecorder())
        // All seeding happens in one transaction, so if anything in it throws, neither user is
        // saved.
        store.transactional {
            // The lookup by login keeps reopening idempotent: a store that already has a guest
            // gets no second one.
            if (XdUser.findUser(XdUser.GUEST_LOGIN) == null) {
                XdUser.new {
                    login = XdUser.GUEST_LOGIN
                    fullName = "Guest"
                    // Only a newly made guest is set banned; a guest found by login is left as it
                    // is.
                    banned = true
                }
            }
            // rootLogin is read from system properties at this moment. If it changes between
            // opens, e.g. from "admin" to "root", a second administrator "root" is made and
            // "admin" stays.
            if (XdUser.findUser(rootLogin) == null) {
                val root = XdUser.new {
                    login = rootLogin
                    // No password is set on this user here.
                    fullName = "Administrator"
                }
                // The admin role must already exist when this runs. If findByName returns null,
                // `!!` throws and the whole transaction is dropped, the guest made above included.
                val admin = XdRole.findByName(XdRole.ADMIN)!!
                // The role is attached through a new XdUserRole entity added to userRoles. An
                // administrator found by login keeps its roles unchecked and unchanged.
                root.userRoles.add(XdUserRole.new { role = admin })
            }
        }
        // The store comes back with its persistent store open; closing it is up to the caller.
        return store
    }
}
