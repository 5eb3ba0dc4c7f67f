package jetbrains.jetpass.dao.api.security;

import jetbrains.jetpass.api.security.Role;
import jetbrains.jetpass.dao.api.MutableDAO;

/**
 * The DAO of roles.
 */
public interface RoleDAO extends MutableDAO<Role> {
}
