/*
 * Resolves the DAO container from Spring through a property delegate, for use within this module.
 */
@file:JvmName("XdClientCertificateAuthModuleKt")

package jetbrains.jetpass.auth.module.clientcert.dnq.xd

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.spring.SpringUtils

internal val daoContainer: JetPassDAOContainer by SpringUtils.bean()
