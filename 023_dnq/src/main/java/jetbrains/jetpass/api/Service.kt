/*
 * Declares the read-only view of a connected application: its identity, descriptive fields and the
 * resources, permissions and roles it defines. As an AuthorityHolder, a service also carries
 * project roles like a user or group does, and it links to groups, viewers and licence settings.
 */
package jetbrains.jetpass.api

import java.util.Calendar

import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.Resource
import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.api.settings.LicenseSettings

/**
 * An application connected to the hub; it holds roles like users and groups do.
 */
interface Service : AuthorityHolder {
    /**
     * Nullable, unlike key, which every service has.
     */
    val secret: String?
    val key: String
    val applicationName: String?
    val version: String?
    val vendor: String?
    val releaseDate: Calendar?
    val homeUrl: String?
    val userUriPattern: String?
    val groupUriPattern: String?
    val iconUrl: String?
    val resources: Iterable<Resource>
    /**
     * Each Permission has a nullable service property, through which a permission can lead back to
     * a service.
     */
    val permissions: Iterable<Permission>
    /**
     * Roles are named sets of permissions, so each default role brings its own permission list.
     */
    val defaultRoles: Iterable<Role>
    val baseUrls: Iterable<String>
    val redirectUris: Iterable<String>
    val headerVisibleGroups: Iterable<UserGroup>
    /**
     * Typed as AuthorityHolder, so viewers may mix users, groups, teams and services.
     */
    val viewers: Iterable<AuthorityHolder>
    val isVerified: Boolean
    val isTrusted: Boolean
    /**
     * LicenseSettings has its own getService(), so the licence and the service refer to each
     * other.
     */
    val licenseSettings: LicenseSettings?
}
