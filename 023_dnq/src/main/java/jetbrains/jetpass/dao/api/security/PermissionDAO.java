package jetbrains.jetpass.dao.api.security;

import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.dao.api.MutableDAO;
import jetbrains.jetpass.sequence.Sequence;

/**
 * The DAO of permissions; a key may be defined by several services.
 */
public interface PermissionDAO extends MutableDAO<Permission> {
    /**
     * A sequence, because several services may define the same key.
     */
    Sequence<Permission> getByKey(String key);
}
