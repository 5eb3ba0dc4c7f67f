package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject

/**
 * An item whose id is the uuid of its entity.
 */
abstract class JetPassUUIDItem<out XD : XdUUIDObject>(xd: XD, container: JetPassDAOContainer) : JetPassIdItem<XD>(xd, container) {
    override fun getId(): String = transaction { xd.uuid }

    /**
     * getId opens a transaction, so printing an item does too.
     */
    override fun toString(): String = "${javaClass.simpleName}[${getId()}]"
}
