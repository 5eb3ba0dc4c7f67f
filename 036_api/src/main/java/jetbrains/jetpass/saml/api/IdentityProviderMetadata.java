/*
 * Read-only identity provider metadata that adds a default name ID type and a linked service, both
 * nullable.
 */
package jetbrains.jetpass.saml.api;

import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.api.ssl.SecuredProvider;

import org.jetbrains.annotations.Nullable;

public interface IdentityProviderMetadata extends ProviderMetadata, SecuredProvider {
    @Nullable String getDefaultNameIdType();
    @Nullable Service getService();
}
