/*
 * Exposes a stored SSH public key through the SshPublicKey API. Every getter reads its field from
 * the entity inside its own legacyTransactional block on each access, so no value is cached here.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.api.authority.SshPublicKey
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdSshPublicKey

class JetPassSshPublicKey(private val xd: XdSshPublicKey) : SshPublicKey {
    override val fingerPrint: String
        get() = legacyTransactional { xd.fingerPrint }
    override val data: String?
        get() = legacyTransactional { xd.data }
    override val openSshKey: String
        get() = legacyTransactional { xd.openSshKey }
    val comment: String?
        get() = legacyTransactional { xd.comment }
}
