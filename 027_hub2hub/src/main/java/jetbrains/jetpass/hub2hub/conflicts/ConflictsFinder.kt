/*
 * Detects conflicts between a remote and a local side by running a fixed sequence of collectors,
 * each writing into one shared ConflictReport that find returns. Both sides are reached through
 * the ExecutorsContainer given to every collector. The permission, default-role and resource
 * collectors run twice, once paired with a service-UUID collector and once with a service-key
 * collector, each receiving that already-run collector. Cancellation is checked after every
 * collector. The remote-side license step is a separate call, documented to run before the
 * analysis.
 */
package jetbrains.jetpass.hub2hub.conflicts

import jetbrains.jetpass.hub2hub.conflicts.collectors.AuthSettingNameCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.Collector
import jetbrains.jetpass.hub2hub.conflicts.collectors.CoreUserAuthSettingTypeCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.DefaultRoleKeysCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.ExternalAuthSettingUrlCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.KeyStoreNamesCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.LicenseSettingsCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.PermissionKeysCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.ProjectKeysCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.ProjectNamesCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.ResourcesCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.RoleKeyCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.RoleNameCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.ServiceApplicationNameCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.ServiceKeysCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.ServiceNameCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.ServiceUUIDsCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.TrustStoreEntryNamesCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.UUIDsCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.UserGroupNamesCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.UserLoginsCollector
import jetbrains.jetpass.hub2hub.conflicts.collectors.WidgetNameCollector
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.hub2hub.executors.JobExecutor
import jetbrains.jetpass.userManagement.userJob.CancellationToken
import kotlinx.dnq.XdEntity
import mu.KLogging

class ConflictsFinder(private val executors: ExecutorsContainer,
                      private val cancellationToken: CancellationToken = CancellationToken.NOOP) {
    /**
     * Convenience constructor that bundles the local and remote executors into a container.
     */
    constructor(local: JobExecutor, remote: JobExecutor, cancellationToken: CancellationToken = CancellationToken.NOOP):
            this(executors = ExecutorsContainer(local, remote), cancellationToken = cancellationToken)

    /**
     * Applies the host service license on the remote side before the analysis
     */
    fun applyLicenseBeforeAnalyze() {
        // Runs on the remote executor, so the license is applied on the remote side rather than
        // the local one.
        executors.remote.execute {
            DatabaseConstraints.applyHostServiceLicense()
        }
    }

    fun find(): ConflictReport {
        // Each call builds a fresh report, so repeated calls do not accumulate conflicts from
        // earlier runs.
        val report = ConflictReport(executors)
        
        collect(report, UUIDsCollector(executors))
        collect(report, LicenseSettingsCollector(executors))
        collect(report, ServiceApplicationNameCollector(executors))
        // This collector runs first and is then handed to the permission, default-role and
        // resource collectors; keep that order when adding dependents.
        ServiceUUIDsCollector(executors).apply {
            collect(report, this)
            collect(report, PermissionKeysCollector(executors, this))
            collect(report, DefaultRoleKeysCollector(executors, this))
            collect(report, ResourcesCollector(executors, this))
        }

        collect(report, ServiceNameCollector(executors))
        // The same three dependent collectors run again, this time paired with the service-key
        // collector instead of the UUID one.
        ServiceKeysCollector(executors).apply {
            collect(report, this)
            collect(report, PermissionKeysCollector(executors, this))
            collect(report, DefaultRoleKeysCollector(executors, this))
            collect(report, ResourcesCollector(executors, this))
        }
        collect(report, UserLoginsCollector(executors))
        collect(report, UserGroupNamesCollector(executors))
        collect(report, ProjectKeysCollector(executors))
        collect(report, ProjectNamesCollector(executors))

        collect(report, CoreUserAuthSettingTypeCollector(executors))
        collect(report, AuthSettingNameCollector(executors))
        collect(report, ExternalAuthSettingUrlCollector(executors))
        collect(report, RoleNameCollector(executors))
        collect(report, RoleKeyCollector(executors))
        collect(report, KeyStoreNamesCollector(executors))
        collect(report, TrustStoreEntryNamesCollector(executors))
        collect(report, WidgetNameCollector(executors))
        // The lambda form means the report's toString is built only when info logging is on.
        logger.info { report }
        return report
    }

    private fun <K, E: XdEntity> collect(report: ConflictReport, collector: Collector<K, E>) {
        // Cancellation is checked only after a collector finishes, so this check does not
        // interrupt a long collector midway.
        collector.collect(report)
        cancellationToken.checkCanceled()
    }

    companion object : KLogging()
}
