package jetbrains.jetpass.api.authority.totp;

/**
 * The two-factor authentication state of a user.
 */
public interface TwoFactorAuthentication {
    boolean isEnabled();
}
