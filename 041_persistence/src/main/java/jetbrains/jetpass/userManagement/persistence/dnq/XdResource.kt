/*
 * Something a service keeps in a project. constructor links every new resource to the global
 * project, and setting project moves it. Deleting the project or the service deletes the resource.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.link.OnDeletePolicy.CASCADE
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** Something a service keeps in a project (a group, a tracker project, ...); in the global project until moved. */
class XdResource(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdResource>("JPResource")

    var key by xdRequiredStringProp(trimmed = true)
    var name by xdRequiredStringProp(trimmed = true)
    var description by xdStringProp()
    var type by xdStringProp()
    var homeUrl by xdStringProp(trimmed = true)
    var service: XdService? by xdLink0_1(XdService::resources, onDelete = CLEAR, onTargetDelete = CASCADE)
    var project: XdProject by xdLink1(XdProject::resources, onDelete = CLEAR, onTargetDelete = CASCADE)

    /**
     * Null when no service is linked.
     */
    val serviceName: String?
        get() = service?.name

    override val presentation: String
        get() = name

    override fun constructor() {
        super.constructor()
        // project is a required single link, so setting it here lets a new resource be flushed
        // even when the caller never picks a project.
        project = XdGlobalProject.instance
    }
}
