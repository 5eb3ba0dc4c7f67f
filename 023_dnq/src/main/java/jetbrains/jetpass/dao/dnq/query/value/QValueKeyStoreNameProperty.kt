/*
 * Holds an unbound reference to the name property of XdKeyStore.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore

internal val QValueKeyStoreNameProperty = XdKeyStore::name
