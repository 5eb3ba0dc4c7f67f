/*
 * Package-internal daoContainer and webTargetCache, each taken from the Spring context through a
 * SpringUtils.bean() delegate; JvmName fixes the Java class name.
 */
@file:JvmName("XdOAuth2AuthModuleKt")

package jetbrains.jetpass.auth.module.oauth2.dnq.persistence

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.authmodule.WebTargetCache

internal val daoContainer: JetPassDAOContainer by SpringUtils.bean()
internal val webTargetCache: WebTargetCache by SpringUtils.bean()
