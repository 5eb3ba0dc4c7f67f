package jetbrains.jetpass.api.authority.totp;

/**
 * The two-factor authentication of a user: its secret and whether it is on.
 */
public interface TwoFactorAuthentication extends TwoFactorAuthenticationSecret {
    /**
     * The inherited secret is there whether this is on or off.
     */
    boolean isEnabled();
}
