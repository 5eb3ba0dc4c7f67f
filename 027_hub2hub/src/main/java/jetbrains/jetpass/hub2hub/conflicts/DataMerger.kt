/*
 * Copies data from a remote source into the local store, then repairs the local data and rebuilds
 * derived state. `merge` walks one entity type at a time in a fixed order on the remote executor
 * and passes each remote entity to the shared `ConflictReport`. It then runs a series of local
 * constraint fixes. `runAfterMigrationTasks` is a separate entry point for license checks,
 * unique-property indexes and the text index. Each step goes through `runIfNotCancelled`, so
 * cancellation is checked before every executor call.
 */
package jetbrains.jetpass.hub2hub.conflicts

import jetbrains.jetpass.hub2hub.dnq.flush
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.hub2hub.executors.JobExecutor
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.userManagement.persistence.initUniqueProperties
import jetbrains.jetpass.userManagement.persistence.removeUniquePropertyIndexes
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboard
import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.XdWidget
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.license.HubLicenseCache
import jetbrains.jetpass.userManagement.persistence.text.processor.HubTextProcessor
import jetbrains.jetpass.userManagement.userJob.CancellationToken
import kotlinx.dnq.query.asSequence
import mu.KLogging

class DataMerger(private val executors: ExecutorsContainer,
                 private val conflictReport: ConflictReport,
                 private val cancellationToken: CancellationToken = CancellationToken.NOOP) {
  /**
   * Each entity type is its own executor call, so a cancellation stops the merge between types,
   * and the constraint fixes run only once every type has been handed to the report.
   */
  fun merge() {
    merge(XdService)
    merge(XdProject)
    merge(XdResource)
    merge(XdPermission)
    merge(XdDefaultRole)
    merge(XdRole)
    merge(XdProjectRole)
    merge(XdAuthModule)
    merge(XdBaseUserGroup)
    merge(XdBaseUser)
    merge(XdDashboard)
    merge(XdWidget)

    fixConstrains()
  }

  /**
   * Runs on the remote executor, reads every entity of the given type and hands its underlying
   * entity to the conflict report, which decides what happens to it.
   */
  private fun <T : XdUUIDObject> merge(receiver: XdUUIDObjectNaturalEntityType<T>) {
    runIfNotCancelled(executors.remote) {
      for (remoteEntity in receiver.all().asSequence()) {
        conflictReport.resolve(remoteEntity.entity)
      }
    }
  }

  /**
   * Each fix runs in its own local executor call and is flushed right away, so if cancellation
   * stops a later fix, the earlier ones stay applied.
   */
  private fun fixConstrains() {
    runIfNotCancelled(executors.local) {
      DatabaseConstraints.fixVCSUserNames()
      flush()
    }
    runIfNotCancelled(executors.local) {
      DatabaseConstraints.fixJPProjectRoles()
      flush()
    }
    runIfNotCancelled(executors.local) {
      DatabaseConstraints.fixJPDashboardPermissions()
      flush()
    }
    runIfNotCancelled(executors.local) {
      DatabaseConstraints.fixJPUserDashboards()
      flush()
    }
    runIfNotCancelled(executors.local) {
      DatabaseConstraints.fixAggregationBackLinks()
      flush()
    }
  }

  fun runAfterMigrationTasks() {
    runIfNotCancelled(executors.local) {
      // The license cache calls run inside `runAsRoot` on the principal manager.
      SpringUtils.resolveBean(HubPrincipalManager::class.java, null).runAsRoot {
        SpringUtils.resolveBean(HubLicenseCache::class.java, "licenseCache").apply {
          checkLicense(XdRoots.hubLicense)
          applyConstraints(XdRoots.hubLicense)
        }
      }
      flush()
    }
    runIfNotCancelled(executors.local) {
      val store = SpringStoreContainer.store
      // Existing unique-property indexes are removed before the unique properties are initialized
      // again on the same store.
      removeUniquePropertyIndexes(store)
      initUniqueProperties(store)
    }
    runIfNotCancelled(executors.local) {
      HubTextProcessor.get().rebuildIndex()
      flush()
    }
  }

  /**
   * This is the only place the class checks the token, so cancellation takes effect between steps,
   * never partway through an action.
   */
  private fun <T> runIfNotCancelled(receiver: JobExecutor, action: () -> T): T {
    cancellationToken.checkCanceled()
    return receiver.execute(action)
  }

  companion object : KLogging()
}
