package jetbrains.jetpass.api.settings;

import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.UserGroup;

/**
 * The licence of a service, with the users it is given to.
 */
public interface LicenseSettings extends Settings {
    String getLicenseKey();

    String getLicenseName();

    Iterable<? extends User> getUsers();

    Iterable<? extends UserGroup> getAutoJoinGroups();

    LicenseInfo getLicenseInfo();

    /**
     * The service the licence belongs to; User.licenses links from the other side.
     */
    Service getService();

    /**
     * What a licence key grants.
     */
    interface LicenseInfo {
        int getProduct();

        int getLicenseType();

        int getMajorVersion();

        int getMinorVersion();

        int getBuildNumber();

        int getUserCount();

        boolean isHosted();

        /**
         * The "forbidden" flags are negated: true means the licence does not allow it.
         */
        boolean isChangeYouTrackLogoForbidden();

        boolean isGuestBanForbidden();
    }
}
