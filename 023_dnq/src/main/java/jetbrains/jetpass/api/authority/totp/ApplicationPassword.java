package jetbrains.jetpass.api.authority.totp;

import java.util.Calendar;

import jetbrains.jetpass.api.authority.User;

/**
 * A password that a user with two-factor authentication creates for an application that cannot
 * ask for a second factor. The plain password is only known right after creation.
 */
public interface ApplicationPassword {
    String getId();

    String getName();

    /**
     * Expect a value only in the answer that created the password.
     */
    String getPassword();

    User getUser();

    Calendar getCreationTime();

    Calendar getLastAccessTime();

    String getLastAccessAddress();

    String getLastAccessUserAgent();
}
