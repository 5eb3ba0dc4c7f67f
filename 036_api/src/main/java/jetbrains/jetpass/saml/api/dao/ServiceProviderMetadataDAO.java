/*
 * Store for service provider metadata records that adds lookup by issuer to the inherited mutable
 * operations.
 */
package jetbrains.jetpass.saml.api.dao;

import jetbrains.jetpass.dao.api.MutableDAO;
import jetbrains.jetpass.saml.api.ServiceProviderMetadata;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ServiceProviderMetadataDAO extends MutableDAO<ServiceProviderMetadata> {
    /**
     * Returns null when no stored provider matches the given non-null issuer.
     */
    @Nullable
    ServiceProviderMetadata getByIssuer(@NotNull final String issuer);
}
