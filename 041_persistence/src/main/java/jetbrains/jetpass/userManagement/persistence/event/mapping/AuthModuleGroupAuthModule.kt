/*
 * Exposes XdAuthModuleGroupMapping's nullable authModule link to an XdExternalAuthModule as a
 * read-only reference; it is the only property that the group mapping maps.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModuleGroupMapping
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalAuthModule
import kotlin.reflect.KProperty1

public val authModuleGroupAuthModule: KProperty1<XdAuthModuleGroupMapping, XdExternalAuthModule?> = XdAuthModuleGroupMapping::authModule
