package jetbrains.jetpass.dao.dnq.api.authority.login

import jetbrains.jetpass.api.authority.login.AuthAttempt
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassUUIDItem
import jetbrains.jetpass.userManagement.persistence.dnq.login.XdAuthAttempt

/**
 * One try to log in through one auth module, as recorded while resolving a login.
 */
class JetPassAuthAttempt(xd: XdAuthAttempt, container: JetPassDAOContainer) : JetPassUUIDItem<XdAuthAttempt>(xd, container), AuthAttempt
