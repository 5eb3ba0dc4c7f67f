package jetbrains.jetpass.api.settings;

import java.util.Calendar;

/**
 * Settings of the server's own workings: token and session lifetimes, captcha keys, debug logging.
 */
public interface InternalSettings extends Settings {
    int getTokenInterval();

    int getSessionInterval();

    int getRememberMeInterval();

    boolean isHashAnonymization();

    String getCaptchaPublicKey();

    /**
     * Paired with getCaptchaPublicKey; the two must belong to the same captcha account.
     */
    String getCaptchaPrivateKey();

    Iterable<String> getDebugCategories();

    Calendar getResetInternalPasswordTime();
}
