package jetbrains.jetpass.dao.api.authority;

import jetbrains.jetpass.api.authority.User;

/**
 * The DAO of users.
 */
public interface UserDAO extends AuthorityHolderDAO<User> {
    /**
     * Merges the given users into one; the other arguments, when not null, set the fields of the
     * user that stays.
     */
    User merge(Iterable<? extends User> users, String login, String name, String email, String jabber, Boolean banned, Boolean twoFactorAuthentication);
}
