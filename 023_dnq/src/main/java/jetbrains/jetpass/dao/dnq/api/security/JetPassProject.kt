/*
 * Exposes a project entity with its name, icon link and resources. Each one is read in a
 * transaction when asked for, not when the object is made.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.Resource
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassUUIDItem
import jetbrains.jetpass.dao.dnq.api.toSequence
import jetbrains.jetpass.service.api.UrlDAO
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject

/**
 * Resolved by the bean name urlDAO and shared by every project object.
 */
private val urlDAO: UrlDAO by bean("urlDAO")

/**
 * A project, with the resources the services keep for it.
 */
class JetPassProject(xd: XdProject, container: JetPassDAOContainer) : JetPassUUIDItem<XdProject>(xd, container), Project {
    override val name: String get() = transaction { xd.name }

    // The link is built by the url service from the project's uuid; the three remaining arguments
    // are passed as null.
    override val iconUrl: String?
        get() = transaction { urlDAO.getProjectIconLink(xd.uuid, null, null, null) }

    override val resources: Iterable<Resource>
        get() = transaction { xd.resources.toSequence(container.jetPassResourceDAO) }
}
