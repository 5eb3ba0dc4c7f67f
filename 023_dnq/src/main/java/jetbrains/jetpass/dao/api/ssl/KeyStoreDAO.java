package jetbrains.jetpass.dao.api.ssl;

import jetbrains.jetpass.api.ssl.KeyStore;
import jetbrains.jetpass.dao.api.MutableDAO;

/**
 * The DAO of stored keys.
 */
public interface KeyStoreDAO extends MutableDAO<KeyStore> {
}
