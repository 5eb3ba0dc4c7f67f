package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.api.settings.Settings
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassUUIDItem
import jetbrains.jetpass.userManagement.persistence.dnq.XdSettings

/**
 * Base for settings wrappers; the entity type parameter lets subclasses read their own fields
 * through xd.
 */
abstract class JetPassSettings<XD: XdSettings>(xd: XD, container: JetPassDAOContainer) :
    JetPassUUIDItem<XD>(xd, container), Settings
