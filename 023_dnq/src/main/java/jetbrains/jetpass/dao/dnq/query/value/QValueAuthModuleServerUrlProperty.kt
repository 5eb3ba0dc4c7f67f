/*
 * Holds an unbound reference to the url property of XdExternalAuthModule.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalAuthModule

internal val QValueAuthModuleServerUrlProperty = XdExternalAuthModule::url
