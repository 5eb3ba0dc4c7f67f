/*
 * Stores user details for client-certificate sign-in, each record holding a unique certificate
 * thumbprint, an optional common name and its own disabled flag. The companion creates records
 * bound to a client-certificate auth module and builds thumbprint lookups that callers can narrow
 * further.
 */
package jetbrains.jetpass.auth.module.clientcert.dnq.xd

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.core.lang.chainIf
import jetbrains.jetpass.core.lang.chainIfNotNull
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query

class XdClientCertificateUserDetails(entity: Entity) : XdBaseUserDetails(entity) {
    /**
     * Declared unique, so a thumbprint identifies at most one details record of this type.
     */
    var thumbprint: String by xdRequiredStringProp(unique = true)

    var commonName: String? by xdStringProp()

    var disabled: Boolean by xdBooleanProp()

    companion object : XdUUIDObjectNaturalEntityType<XdClientCertificateUserDetails>() {
        fun new(
            thumbprint: String,
            emailContact: EmailContact?,
            authModule: XdClientCertificateAuthModule
        ) = new {
            init(authModule, emailContact, false)
            this.thumbprint = thumbprint
        }

        // Always skips details whose auth setting is marked disabled; with the default arguments,
        // disabled details are kept and every auth module is searched.
        fun find(
            thumbprint: String,
            includeDisabled: Boolean = true,
            authModule: XdAuthModule? = null
        ): XdQuery<XdClientCertificateUserDetails> =
            XdClientCertificateUserDetails.filter {
                (it.thumbprint eq thumbprint) and it.authSetting?.disabled.ne(true)
            }
                .chainIf(!includeDisabled) {
                    // Applied only when includeDisabled is false, removing details that are
                    // themselves disabled.
                    query(XdClientCertificateUserDetails::disabled ne true)
                }
                .chainIfNotNull(authModule) {
                    // Applied only when an auth module is passed, so matches must belong to that
                    // module.
                    query(XdClientCertificateUserDetails::authSetting eq it)
                }
    }
}
