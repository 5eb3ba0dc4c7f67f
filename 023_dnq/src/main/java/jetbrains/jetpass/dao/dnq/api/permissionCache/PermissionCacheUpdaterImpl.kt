/*
 * Keeps a permission cache in step with entity changes by listening to add, update and remove
 * events on authority holders, roles, project roles, permissions and projects, and separately
 * marks a license-based permission filter dirty on permission, service and license settings
 * events. Cache-related events either mark the cache dirty or drop one user's cached handle, then
 * ask scheduleReinit for a delayed rebuild. scheduleReinit keeps a single pending job and replaces
 * it on each new event. suspend and resume gate this scheduling: while suspended nothing is
 * scheduled, and resume schedules the rebuild only after afterSuspendDelay. startListen attaches
 * the listeners after construction and stopListen or stop detaches them.
 */
package jetbrains.jetpass.dao.dnq.api.permissionCache

import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import javax.annotation.PostConstruct
import javax.annotation.PreDestroy
import javax.inject.Inject
import javax.inject.Named

import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.dao.api.permissionCache.PermissionCacheUpdater
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.asLegacyListener
import kotlinx.dnq.util.hasChanges

import mu.KLogging

import org.springframework.context.annotation.Scope

import webr.framework.controller.WebLocalScope

@Named("permissionCacheUpdater")
@Scope("local")
class PermissionCacheUpdaterImpl @Inject constructor(
    private val eventsMultiplexerProxy: EventsMultiplexerProxy,
    private val permissionCache: PermissionCache,
    private val permissionConstraints: PermissionConstraints,
    private val licenseValidityBasedPermissionFilterFactory: LicenseValidityBasedPermissionFilterFactory
) : PermissionCacheUpdater {

    /**
     * Read and written under synchronized(this) in suspend and resume. While true, fireReinit only
     * marks the cache dirty and fireRemoveOrphans does nothing, so the rebuild waits for the job
     * that resume schedules.
     */
    private var isSuspended: Boolean = false

    /**
     * Each event cancels the pending job and starts a fresh wait. A burst of changes 100 ms apart
     * therefore ends in one init, run 500 ms after the last change.
     */
    @Volatile
    var delay = 500L // ms, delay before reinit after no changes

    /**
     * 2000 * 60 = 120000 ms, that is two minutes between resume() and the rebuild it schedules.
     */
    @Volatile
    var afterSuspendDelay = 2000L * 60 // ms, delay after suspend ends

    /**
     * Same two minutes. Used for per-user changes, whose cached handle is already dropped at event
     * time.
     */
    @Volatile
    var removeOrphansDelay = 2000L * 60 // ms, delay before remove orphans

    /**
     * Holds the pending or last init job. It is replaced under synchronized(this) and read without
     * a lock by waitForCalculation.
     */
    @Volatile
    private var reinitJob: ScheduledFuture<*>? = null

    /**
     * A resume job that is not yet done keeps later resume calls from scheduling another one, and
     * suspend cancels it.
     */
    @Volatile
    private var resumeJob: ScheduledFuture<*>? = null

    private val entityListener = object : XdEntityListener<XdEntity> {

        override fun addedSync(added: XdEntity) {
            // Only role assignments matter on add. One held by a user drops that user's cached handle
            // and gets the slow orphan cleanup; any other holder changes shared permissions and needs a prompt reinit.
            if (added is XdProjectRole) {
                if (added.holder is XdBaseUser) {
                    permissionCache.invalidateUserHandle(added.holder.uuid)
                    fireRemoveOrphans("Remove orphans from permission cache on ${added.entity.type} added")
                } else {
                    fireReinit("Update permission cache on ${added.entity.type} added")
                }
            }
        }

        override fun updatedSync(old: XdEntity, current: XdEntity) {
            // new element may be updated before it's flushed to database,
            // do not do anything in this case, because it will be reinited on add or remove
            if (current.isNew || current.isRemoved) return

            // The user branch returns before fireReinit, so user-only changes take the slow orphan
            // path. The other branches yield a suffix for the log text, such as ".permissions" for
            // a role whose permissions changed. Any other type or property change returns without
            // acting.
            val reason = if (old is XdBaseUser && (old hasChanges XdBaseUser::groups || old hasChanges XdBaseUser::teams || old hasChanges XdAuthorityHolder::roles)) {
                permissionCache.invalidateUserHandle(old.uuid)
                fireRemoveOrphans("Remove orphans from permission cache on ${old.entity.type}.groups/teams/roles update")
                return
            } else if (old is XdUserGroup && (old hasChanges XdUserGroup::parentGroup || old hasChanges XdUserGroup::teams || old hasChanges XdUserGroup::roles)) {
                ".parentGroup/teams/roles"
            } else if (old is XdProjectTeam && old hasChanges XdProjectTeam::roles) {
                ".roles"
            } else if (old is XdProjectRole && (old hasChanges XdProjectRole::project || old hasChanges XdProjectRole::role)) {
                ".project/role"
            } else if (old is XdRole && old hasChanges XdRole::permissions) {
                ".permissions"
            } else if (old is XdPermission && old hasChanges XdPermission::global) {
                ".global"
            } else return

            fireReinit("Update permission cache on ${old.entity.type}$reason update")
        }

        override fun removedSync(removed: XdEntity) {
            // && binds tighter than ||. Removing any XdBaseUser, or a project role held by an
            // XdUser, only invalidates that user's handle. Every other removal, including roles,
            // permissions and projects, triggers a full reinit.
            if (removed is XdBaseUser || removed is XdProjectRole && removed.holder is XdUser) {
                // The cast is reached only when removed is not an XdProjectRole, which by the
                // condition above means it is an XdBaseUser.
                permissionCache.invalidateUserHandle(if (removed is XdProjectRole) removed.holder.uuid else (removed as XdBaseUser).uuid)
                fireRemoveOrphans("Remove orphans from permission cache on ${removed.entity.type} removed")
            } else {
                fireReinit("Update permission cache on ${removed.entity.type} removed")
            }
        }

    }

    /**
     * Its only reaction is marking the filter factory dirty. It never schedules a cache rebuild.
     */
    private val licenseSettingsListener = object : XdEntityListener<XdEntity> {

        override fun addedSync(added: XdEntity) {
            logger.trace { "Reset license validity based allowed permission filter on ${added.entity.type} added" }
            licenseValidityBasedPermissionFilterFactory.setDirty()
        }

        override fun updatedSync(old: XdEntity, current: XdEntity) {
            // new element may be updated before it's flushed to database,
            // do not do anything in this case, because it will be reinited on add
            if (current.isNew || current.isRemoved) return

            // Any XdLicenseSettings update counts, with an empty suffix. A service counts only if
            // its release date or version changed and it currently has a license. A permission
            // counts only if its key changed.
            val reason = if (old is XdLicenseSettings) ""
            else if (old is XdService && (old hasChanges XdService::releaseDate || old hasChanges XdService::version)
                    && (current as XdService).license != null) ".releaseDate/version"
            else if (old is XdPermission && old hasChanges XdPermission::key) ".key"
            else return

            logger.trace { "Reset license validity based allowed permission filter on ${old.entity.type}$reason update" }
            licenseValidityBasedPermissionFilterFactory.setDirty()
        }

        override fun removedSync(removed: XdEntity) {
            logger.trace { "Reset license validity based allowed permission filter on ${removed.entity.type} removed" }
            licenseValidityBasedPermissionFilterFactory.setDirty()
        }

    }

    override fun fireReinit(message: String) {
        // Marked dirty even while suspended, so the cache is known to be stale until the rebuild
        // that follows resume.
        permissionCache.setDirty()
        if (!isSuspended) {
            scheduleReinit(message, delay)
        }
    }

    /**
     * Unlike fireReinit, this does not mark the cache dirty. Because it shares the single job
     * slot, it also replaces a pending 500 ms reinit with one two minutes out.
     */
    fun fireRemoveOrphans(message: String) {
        if (!isSuspended) {
            scheduleReinit(message, removeOrphansDelay)
        }
    }

    internal fun scheduleReinit(message: String, delay: Long) {
        logger.trace { message }
        synchronized(this) {
            // cancel(false) lets an init that is already running finish and drops only one that
            // has not started.
            reinitJob?.cancel(false)
            reinitJob = scheduler.schedule(WebLocalScope.wrapRunnable {
                permissionCache.init()
            }, delay, TimeUnit.MILLISECONDS)

        }
    }

    /**
     * A second call while already suspended does nothing. Cancelling resumeJob stops a pending
     * resume from clearing the flag later.
     */
    override fun suspend() {
        synchronized(this) {
            if (!isSuspended) {
                resumeJob?.cancel(false)
                isSuspended = true
                permissionCache.setDirty()
            }
        }
    }

    override fun resume() {
        synchronized(this) {
            // Acts only when suspended and no resume is still pending, so repeated calls within
            // the two minutes schedule a single job.
            if (isSuspended && (resumeJob == null || resumeJob!!.isDone)) {
                resumeJob = scheduler.schedule(WebLocalScope.wrapRunnable {
                    // The reinit is scheduled before the flag is cleared, so it is queued even
                    // though fireReinit still sees the updater as suspended.
                    scheduleReinit("Update permission cache on permission cache resume", delay)
                    isSuspended = false
                }, afterSuspendDelay, TimeUnit.MILLISECONDS)
            }
        }
    }

    /**
     * Waits for permissions calculation if it is not done, otherwise does nothing.
     */
    override fun waitForCalculation(): Boolean {
        // Returns false at once when suspended. Otherwise get() blocks until the pending init
        // ends. If that job was cancelled or its init threw, get() throws and the method returns
        // false. With no job at all, it returns true.
        if (!isSuspended) {
            try {
                reinitJob?.get()
                return true
            } catch (ex: Exception) {
                // ignore
            }
        }
        return false
    }

    @PostConstruct
    fun startListen() {
        logger.info { "Starting permission cache updater" }
        // Constraints start listening before this updater's own subscriptions, and stopListen
        // stops them last.
        permissionConstraints.startListen()
        subscribe(XdAuthorityHolder, entityListener)
        subscribe(XdRole, entityListener)
        subscribe(XdProjectRole, entityListener)
        subscribe(XdPermission, entityListener)
        subscribe(XdProject, entityListener)

        // XdPermission is subscribed with both listeners, so one permission change can both
        // schedule a reinit and dirty the license filter.
        subscribe(XdPermission, licenseSettingsListener)
        subscribe(XdService, licenseSettingsListener)
        subscribe(XdLicenseSettings, licenseSettingsListener)
    }

    @PreDestroy
    fun stopListen() {
        logger.info { "Finishing permission cache updater" }
        unsubscribe(XdAuthorityHolder, entityListener)
        unsubscribe(XdRole, entityListener)
        unsubscribe(XdProjectRole, entityListener)
        unsubscribe(XdPermission, entityListener)
        unsubscribe(XdProject, entityListener)

        unsubscribe(XdPermission, licenseSettingsListener)
        unsubscribe(XdService, licenseSettingsListener)
        unsubscribe(XdLicenseSettings, licenseSettingsListener)

        permissionConstraints.stopListen()
    }

    private fun <XD : XdEntity> subscribe(xdEntityType: XdEntityType<out XD>, listener: XdEntityListener<in XD>) {
        // Adapts the typed listener to the legacy form and registers it under the entity type
        // name.
        eventsMultiplexerProxy.addListener(xdEntityType.entityType, listener.asLegacyListener())
    }

    private fun <XD : XdEntity> unsubscribe(xdEntityType: XdEntityType<out XD>, listener: XdEntityListener<in XD>) {
        eventsMultiplexerProxy.removeListener(xdEntityType.entityType, listener.asLegacyListener())
    }

    override fun stop() {
        // Detaches the same listeners that the @PreDestroy hook does.
        stopListen()
    }

    companion object : KLogging()
}
