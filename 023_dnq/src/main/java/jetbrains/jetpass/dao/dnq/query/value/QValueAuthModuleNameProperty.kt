/*
 * Holds an unbound reference to the name property of XdAuthModule.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

internal val QValueAuthModuleNameProperty = XdAuthModule::name
