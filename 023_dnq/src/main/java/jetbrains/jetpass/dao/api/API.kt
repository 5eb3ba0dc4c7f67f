/*
 * Gathers one DAO for each kind of hub data behind one interface, so callers reach users, groups,
 * services, projects, roles, permissions, login details and settings from one object.
 */
package jetbrains.jetpass.dao.api

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.dao.api.authority.UserDAO
import jetbrains.jetpass.dao.api.authority.UserDetailsDAO
import jetbrains.jetpass.dao.api.security.PermissionDAO
import jetbrains.jetpass.dao.api.security.RoleDAO
import jetbrains.jetpass.dao.api.settings.SettingsDAO

/**
 * The DAOs of the hub's data, in one place.
 */
interface API {
    val userDAO: UserDAO
    /**
     * Groups, services and projects are typed here only as readers, so code holding just this
     * interface cannot change them through it.
     */
    val userGroupDAO: DAO<UserGroup>
    val serviceDAO: DAO<Service>
    val projectDAO: DAO<Project>
    val roleDAO: RoleDAO
    val permissionDAO: PermissionDAO
    val userDetailsDAO: UserDetailsDAO
    val settingsDAO: SettingsDAO
}
