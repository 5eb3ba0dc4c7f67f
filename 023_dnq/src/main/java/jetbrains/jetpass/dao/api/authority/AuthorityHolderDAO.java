package jetbrains.jetpass.dao.api.authority;

import jetbrains.jetpass.api.authority.AuthorityHolder;
import jetbrains.jetpass.dao.api.MutableDAO;

/**
 * A DAO of holders of project roles: users, groups, teams or services.
 */
public interface AuthorityHolderDAO<T extends AuthorityHolder> extends MutableDAO<T> {
}
