/*
 * Holds an unbound reference to the name property of XdCertificate.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.userManagement.persistence.dnq.XdCertificate

internal val QValueCertificateNameProperty = XdCertificate::name
