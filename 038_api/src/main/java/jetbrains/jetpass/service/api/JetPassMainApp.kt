/*
 * Declares the application-wide contract: initialization from a home URL, default and master
 * service identity, version and release strings, hosted-instance details, an import-audit switch
 * and login settings grouped in AuthData. The companion keeps fixed constants for the default
 * service and a thread-local database path, so each thread reads only the value set on that same
 * thread.
 */
package jetbrains.jetpass.service.api

import jetbrains.jetpass.api.Service

interface JetPassMainApp {

    interface AuthData {
        val adminLogin: String

        val ultimateRoleKey: String

        val allowedJBALogins: Set<String>

        val isExternalAuthDisabled: Boolean

        val isBasicAuthDisabled: Boolean

        val defaultGithubScope: String

        val useOldLdapUserIdScheme: Boolean
    }

    fun init(jetPassHomeUrl: String)

    val defaultService: Service

    fun getDefaultServiceID(): String

    val hubVersion: String

    val hubReleaseDate: String

    /**
     * The only writable property here, and it may hold null.
     */
    var hubInstallationType: String?

    fun getMasterServiceID(): String?

    val aprioryVerifiedServiceIds: Set<String>

    fun initConnectedServices()

    val isHostedInstance: Boolean

    fun getHostedLicenseName(): String?

    fun getFreeHostedLicenseName(): String?

    fun getHostedInstanceDomain(): String?

    val isUpdateCheckDisabled: Boolean

    fun getInstanceUUID(): String

    fun getConfDirectoryPath(): String?

    fun isImportAuditDisabled(): Boolean

    /**
     * Writes the flag that isImportAuditDisabled reads back.
     */
    fun setImportAuditDisabled(disableImportAudit: Boolean)

    val defaultTop: Int

    val auth: AuthData

    companion object {
        val HUB_DEFAULT_SERVICE_NAME = "Hub"

        val HUB_DEFAULT_SERVICE_ID = "0-0-0-0-0"

        val HUB_DEFAULT_SERVICE_KEY = "jetbrains-hub-service"

        val IS_JETPASS_HOSTED = "jetbrains.jetpass.is_hosted"

        val DATABASE_PATH = ThreadLocal<String>()
    }
}
