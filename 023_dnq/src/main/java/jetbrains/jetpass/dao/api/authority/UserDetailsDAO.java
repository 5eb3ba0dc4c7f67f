package jetbrains.jetpass.dao.api.authority;

import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.details.UserDetails;
import jetbrains.jetpass.dao.api.MutableDAO;
import jetbrains.jetpass.sequence.Sequence;

/**
 * The DAO of the login details of users.
 */
public interface UserDetailsDAO extends MutableDAO<UserDetails> {
    /**
     * A user may have several details, so this is a sequence, and it may be empty.
     */
    Sequence<UserDetails> getDetails(User user);

    /**
     * Ends the sessions and tokens that were obtained through these details.
     */
    void revoke(UserDetails details);
}
