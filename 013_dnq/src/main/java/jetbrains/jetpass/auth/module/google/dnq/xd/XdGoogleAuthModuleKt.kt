/*
 * Resolves the DAO container and web target cache from Spring on first access, for building the
 * Google authentication handler.
 */
@file:JvmName("XdGoogleAuthModuleKt")

package jetbrains.jetpass.auth.module.google.dnq.xd

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.authmodule.WebTargetCache

internal val daoContainer: JetPassDAOContainer by SpringUtils.bean()
internal val webTargetCache: WebTargetCache by SpringUtils.bean()
