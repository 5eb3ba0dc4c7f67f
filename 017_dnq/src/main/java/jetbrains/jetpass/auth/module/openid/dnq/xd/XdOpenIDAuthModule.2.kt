package jetbrains.jetpass.auth.module.openid.dnq.xd

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.spring.SpringUtils

/**
 * Resolved lazily from the Spring context on first access, so the context must be running before
 * this property is read.
 */
internal val daoContainer: JetPassDAOContainer by SpringUtils.bean()
