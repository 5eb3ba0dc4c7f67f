/*
 * Makes the Spring bean named daoContainer available to this file's code.
 */
package jetbrains.jetpass.importing.rest

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.spring.SpringUtils

/**
 * Private at top level, so only this file can see it; each read calls the delegate.
 */
private val daoContainer: JetPassDAOContainer
  by SpringUtils.bean("daoContainer")
