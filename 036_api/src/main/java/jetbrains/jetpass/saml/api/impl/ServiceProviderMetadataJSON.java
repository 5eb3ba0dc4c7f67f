/*
 * Mutable Jackson data holder for service provider metadata. Each getter returns the value its
 * setter last assigned, unchecked and uncopied. Unset fields stay null, including the four
 * attribute names, whose getters carry no @Nullable mark.
 */
package jetbrains.jetpass.saml.api.impl;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import jetbrains.jetpass.saml.api.ServiceProviderMetadata;

import org.jetbrains.annotations.Nullable;

/**
 * No include is given here, but Jackson's default is also PROPERTY, so the "type" property works
 * as it does for the identity provider class. When "type" is missing, deserialization falls back
 * to this class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property="type", defaultImpl = ServiceProviderMetadataJSON.class)
public class ServiceProviderMetadataJSON extends ProviderMetadataJSON implements ServiceProviderMetadata {
    private String description;
    private String assertionConsumerUrl;
    /**
     * Boxed so that null, meaning not given, stays distinct from false.
     */
    private Boolean logoutResponseSupported;
    /**
     * The four attribute-name fields hold the assertion attribute names for login, full name,
     * email and groups. Each is null until set.
     */
    private String loginAttributeName;
    private String fullNameAttributeName;
    private String emailAttributeName;
    private String groupsAttributeName;

    /**
     * Jackson needs this no-argument constructor to create the object before it fills fields
     * through the setters.
     */
    public ServiceProviderMetadataJSON() {
    }

    @Override
    @Nullable
    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    @Override
    @Nullable
    public String getAssertionConsumerUrl() {
        return assertionConsumerUrl;
    }

    public void setAssertionConsumerUrl(final String assertionConsumerUrl) {
        this.assertionConsumerUrl = assertionConsumerUrl;
    }

    /**
     * Returns the boxed value as stored, so callers must handle null before unboxing.
     */
    @Nullable
    @Override
    public Boolean isLogoutResponseSupported() {
        return logoutResponseSupported;
    }

    public void setLogoutResponseSupported(final Boolean logoutResponseSupported) {
        this.logoutResponseSupported = logoutResponseSupported;
    }

    @Override
    public String getLoginAttributeName() {
        return loginAttributeName;
    }

    public void setLoginAttributeName(final String loginAttributeName) {
        this.loginAttributeName = loginAttributeName;
    }

    @Override
    public String getFullNameAttributeName() {
        return fullNameAttributeName;
    }

    public void setFullNameAttributeName(final String fullNameAttributeName) {
        this.fullNameAttributeName = fullNameAttributeName;
    }

    @Override
    public String getEmailAttributeName() {
        return emailAttributeName;
    }

    public void setEmailAttributeName(final String emailAttributeName) {
        this.emailAttributeName = emailAttributeName;
    }

    @Override
    public String getGroupsAttributeName() {
        return groupsAttributeName;
    }

    public void setGroupsAttributeName(final String groupsAttributeName) {
        this.groupsAttributeName = groupsAttributeName;
    }
}
