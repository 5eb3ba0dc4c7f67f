package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.xdLink0_1

/** The hub itself as a service; hostService is the application the hub is bundled with. */
class XdRootService(entity: Entity) : XdService(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdRootService>("JPRootService") {
        const val NAME = "Hub"

        /**
         * Named getSingleton on the JVM because the getter's default name would clash with
         * getInstance() below.
         */
        @get:JvmName("getSingleton")
        val instance: XdRootService by xdSingleton(XdRootService) {
            // The singleton is made with key "hub" and marked trusted.
            name = NAME
            key = "hub"
            trusted = true
        }

        fun getInstance(): XdRootService = instance
    }

    /**
     * Deleting the host service clears the link, so hostService falls back to the hub.
     */
    private var hostServiceLink: XdService? by xdLink0_1(XdService, "hostService", onTargetDelete = CLEAR)

    /** The bundled application's service, or the hub itself when there is none. */
    var hostService: XdService
        get() = hostServiceLink ?: this
        set(value) {
            // Setting the hub itself stores no link; the getter returns this either way.
            hostServiceLink = value.takeUnless { it == this }
        }
}
