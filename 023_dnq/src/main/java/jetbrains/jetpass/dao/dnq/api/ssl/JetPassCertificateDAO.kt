/*
 * Persists API certificates as XdCertificate entities. Reads go through a query executor guarded
 * by low-level access security and return only enabled certificates unless asked otherwise. The
 * class also supplies the create, update, wrap and name-filter hooks of its named mutable DAO
 * base.
 */
package jetbrains.jetpass.dao.dnq.api.ssl

import jetbrains.exodus.query.NodeBase
import jetbrains.jetpass.api.ssl.Certificate
import jetbrains.jetpass.dao.api.ssl.CertificateDAO
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassNamedMutableDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassLowLevelAccessSecurity
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate
import kotlinx.dnq.query.eq
import kotlinx.dnq.util.isDefined

class JetPassCertificateDAO(container: JetPassDAOContainer) : JetPassNamedMutableDAO<Certificate, XdCertificate>(container), CertificateDAO {

  override val entityType = XdCertificate

  override val apiType = Certificate::class.java

  override val security = JetPassLowLevelAccessSecurity<XdCertificate>()

  override val queryExecutor = QueryExecutor(entityType, security)

  /**
   * The parameterless form hides disabled certificates.
   */
  override fun getAllItems() = getAllItems(false)

  fun getAllItems(withDisabled: Boolean): Sequence<Certificate> {
    val items = super.getAllItems()
    // Narrows the base sequence with the enabled-only query string; disabled entries are kept only
    // when withDisabled is true.
    return if (withDisabled) items else items.query(QUERY_ENABLED)
  }

  override fun resolveOrNull(id: String) = entityType.resolve(id)

  override fun canCreate(item: Certificate?) = security.canCreate()

  override fun createEntity(item: Certificate) = XdCertificate.new()

  /**
   * A null field on item leaves the matching entity property untouched. Data is reassigned
   * whenever it is present, even if it is unchanged.
   */
  override fun updateEntity(xd: XdCertificate, item: Certificate) {
    xd.run {
      // assign only when the property is unset or actually changes
      item.isDisabled()?.let {
        // For example, if disabled is already false and item reports false, nothing is written; an
        // unset property is always written.
        if (!isDefined(XdCertificate::class.java, XdCertificate::disabled) || disabled != it) disabled = it
      }
      item.name?.let {
        if (!isDefined(XdCertificate::class.java, XdCertificate::name) || name != it) name = it
      }
      item.data?.let { data = it }
    }
  }

  override fun wrapEntity(xd: XdCertificate) = JetPassCertificate(xd, container)

  /**
   * Matches certificates whose name equals the given string exactly.
   */
  override fun nameFilter(name: String): NodeBase = XdCertificate::name eq name

  companion object {
    private const val QUERY_ENABLED = "is: enabled"
  }
}
