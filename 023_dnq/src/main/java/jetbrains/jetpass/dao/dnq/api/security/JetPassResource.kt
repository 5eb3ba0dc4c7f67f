package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.api.security.Resource
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassUUIDItem
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource

/**
 * A part of a project that a service keeps, e.g. an issue tracker project.
 */
class JetPassResource(xd: XdResource, container: JetPassDAOContainer) : JetPassUUIDItem<XdResource>(xd, container), Resource {
    /**
     * Each access reads the entity in its own transaction.
     */
    override val key: String get() = transaction { xd.key }
    override val name: String get() = transaction { xd.name }
}
