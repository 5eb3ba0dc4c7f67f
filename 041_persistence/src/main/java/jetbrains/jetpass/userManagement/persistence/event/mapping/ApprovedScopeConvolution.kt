/*
 * Exposes XdApprovedScope's non-null scopeConvolution string as a read-only property reference.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdApprovedScope
import kotlin.reflect.KProperty1

public val approvedScopeConvolution: KProperty1<XdApprovedScope, String> = XdApprovedScope::scopeConvolution
