/*
 * Fields that both provider kinds share in the REST API's form: id, name, entity ID and former
 * ids. Former ids are kept as plain strings in aliasIds, which JSON carries. getAliases, hidden
 * from JSON, wraps each string as an Alias.
 */
package jetbrains.jetpass.saml.api.impl;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import jetbrains.jetpass.api.Alias;
import jetbrains.jetpass.saml.api.ProviderMetadata;

import org.jetbrains.annotations.Nullable;

/**
 * Fields shared by both provider kinds as the REST API sends and takes them; all may be null until
 * set. Former ids (aliases) travel as plain strings.
 */
public abstract class ProviderMetadataJSON implements ProviderMetadata {
    private String id;
    private String name;
    private String entityId;
    /**
     * Starts empty, and the setter turns null into a new empty list, so getAliases never meets
     * null.
     */
    private List<String> aliasIds = new ArrayList<>();

    @Override
    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    @Override
    @Nullable
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    @Override
    @Nullable
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(final String entityId) {
        this.entityId = entityId;
    }

    @Override
    public List<String> getAliasIds() {
        // Returns the held list itself, so changes made through it change this object.
        return aliasIds;
    }

    public void setAliasIds(final List<String> aliasIds) {
        this.aliasIds = aliasIds != null ? aliasIds : new ArrayList<>();
    }

    @Override
    @JsonIgnore
    public List<Alias> getAliases() {
        // Builds a new list on each call; each Alias lambda returns its string.
        return aliasIds.stream().map(aliasId -> (Alias) () -> aliasId).collect(Collectors.toList());
    }
}
