package jetbrains.jetpass.api.authority.totp;

import java.util.List;

/**
 * A secret for two-factor authentication; the secret parts are null once they may no longer be
 * shown.
 */
public interface TwoFactorAuthenticationSecret {
    String getSecretKey();

    String getQrCodeUri();

    /**
     * The secret parts all read null together once they may no longer be shown.
     */
    List<Integer> getScratchCodes();

    int getFailedAttemptsCounter();
}
