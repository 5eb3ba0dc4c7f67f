/*
 * Mutable Jackson data holder for identity provider metadata. Each getter returns exactly what its
 * setter last assigned, with no validation or copying.
 */
package jetbrains.jetpass.saml.api.impl;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import jetbrains.jetpass.rest.dto.KeyStoreJSON;
import jetbrains.jetpass.rest.dto.ServiceJSON;
import jetbrains.jetpass.saml.api.IdentityProviderMetadata;

import org.jetbrains.annotations.Nullable;

/**
 * Deserialization picks the subclass by the name in the "type" property. If that property is
 * absent, this class is used, so JSON without a type still maps here.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property="type", defaultImpl = IdentityProviderMetadataJSON.class)
public class IdentityProviderMetadataJSON extends ProviderMetadataJSON implements IdentityProviderMetadata {
    private String defaultNameIdType;
    private ServiceJSON service;
    private KeyStoreJSON keyStore;

    /**
     * Jackson calls this no-argument constructor before the setters, so every field starts as
     * null.
     */
    public IdentityProviderMetadataJSON() {
    }

    @Override
    @Nullable
    public String getDefaultNameIdType() {
        return defaultNameIdType;
    }

    public void setDefaultNameIdType(final String defaultNameIdType) {
        this.defaultNameIdType = defaultNameIdType;
    }

    /**
     * Narrows the interface's Service return type to ServiceJSON.
     */
    @Override
    @Nullable
    public ServiceJSON getService() {
        return service;
    }

    public void setService(final ServiceJSON service) {
        this.service = service;
    }

    /**
     * Overrides a key store accessor from a supertype and narrows its result to KeyStoreJSON.
     */
    @Override
    public KeyStoreJSON getKeyStore() {
        return keyStore;
    }

    public void setKeyStore(final KeyStoreJSON keyStore) {
        this.keyStore = keyStore;
    }
}
