package jetbrains.jetpass.userManagement.persistence.dnq

import kotlinx.dnq.query.first

/** The entities every hub has: the root service, the global project and the hub's licence. */
object XdRoots {
    /**
     * The JVM names keep these getters from clashing with getRootService() and getGlobalProject()
     * below.
     */
    @get:JvmName("rootService")
    val rootService: XdRootService
        get() = XdRootService.instance

    @get:JvmName("globalProject")
    val globalProject: XdGlobalProject
        get() = XdGlobalProject.instance

    /** The licence settings of the root service (every hub holds them from its first start), else the first ones stored. */
    val hubLicense: XdLicenseSettings
        get() = rootService.license ?: XdLicenseSettings.all().first()

    fun getRootService(): XdRootService = rootService

    fun getGlobalProject(): XdGlobalProject = globalProject
}
