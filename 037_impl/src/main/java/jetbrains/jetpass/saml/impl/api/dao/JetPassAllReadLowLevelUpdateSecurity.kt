package jetbrains.jetpass.saml.impl.api.dao

import jetbrains.jetpass.dao.dnq.api.security.Security
import jetbrains.jetpass.dao.dnq.api.security.hasPermission
import jetbrains.jetpass.saml.impl.xd.XdIdentityProviderMetadata
import kotlinx.dnq.query.XdQuery

/**
 * Security of the SAML singleton: all can read it,
 * and low level user can update it.
 */
class JetPassAllReadLowLevelUpdateSecurity : Security<XdIdentityProviderMetadata> {

    /**
     * Reading is allowed for any caller and any entity, including null, so the filter below can
     * pass queries through unchanged.
     */
    override fun canRead(xd: XdIdentityProviderMetadata?, full: Boolean): Boolean = true

    override fun canDelete(xd: XdIdentityProviderMetadata?): Boolean = false

    /**
     * Update is granted only by the low-level permission; delete is never allowed, so the
     * singleton cannot be removed.
     */
    override fun canUpdate(xd: XdIdentityProviderMetadata?): Boolean = hasPermission("jetbrains.jetpass.low-level")

    override fun filter(unsecured: XdQuery<XdIdentityProviderMetadata>): XdQuery<XdIdentityProviderMetadata> = unsecured
}
