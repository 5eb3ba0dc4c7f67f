/*
 * Read-only service provider metadata: description, assertion consumer URL, a logout response
 * flag, and the attribute names that carry login, full name, email and groups.
 */
package jetbrains.jetpass.saml.api;

import org.jetbrains.annotations.Nullable;

public interface ServiceProviderMetadata extends ProviderMetadata {
    @Nullable String getDescription();
    @Nullable String getAssertionConsumerUrl();

    @Nullable Boolean isLogoutResponseSupported();

    String getLoginAttributeName();
    String getFullNameAttributeName();
    String getEmailAttributeName();
    String getGroupsAttributeName();
}
