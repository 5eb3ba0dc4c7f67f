package jetbrains.jetpass.dao.api.ssl;

import jetbrains.jetpass.api.ssl.Certificate;
import jetbrains.jetpass.dao.api.MutableDAO;

/**
 * The DAO of trusted certificates.
 */
public interface CertificateDAO extends MutableDAO<Certificate> {
}
