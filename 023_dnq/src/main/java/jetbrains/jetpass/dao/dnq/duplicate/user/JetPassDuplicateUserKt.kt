/*
 * Supplies this package with a DAO container looked up through SpringUtils as an optional bean.
 */
@file:JvmName("JetPassDuplicateUserKt")

package jetbrains.jetpass.dao.dnq.duplicate.user

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.spring.SpringUtils

internal val daoContainer: JetPassDAOContainer by SpringUtils.bean(required = false)
