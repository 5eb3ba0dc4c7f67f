/*
 * Common base for provider metadata: a named item with a nullable entity ID.
 */
package jetbrains.jetpass.saml.api;

import jetbrains.jetpass.api.NamedItem;

import org.jetbrains.annotations.Nullable;

public interface ProviderMetadata extends NamedItem {
    @Nullable String getEntityId();
}
