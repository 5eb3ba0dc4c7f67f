package jetbrains.jetpass.userManagement.persistence.dnq

import kotlinx.dnq.query.firstOrNull

/** The entities every hub has: the root service, the global project and the hub's licence. */
object XdRoots {
    @get:JvmName("rootService")
    val rootService: XdRootService
        get() = XdRootService.instance

    @get:JvmName("globalProject")
    val globalProject: XdGlobalProject
        get() = XdGlobalProject.instance

    /** The licence of the root service, else the first one stored. */
    val hubLicense: XdLicenseSettings?
        get() = rootService.license ?: XdLicenseSettings.all().firstOrNull()

    fun getRootService(): XdRootService = rootService

    fun getGlobalProject(): XdGlobalProject = globalProject
}
