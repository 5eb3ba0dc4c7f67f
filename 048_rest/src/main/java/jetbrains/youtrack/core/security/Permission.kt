/*
 * Lists the permissions a role can grant, each with the title users see. The second constructor
 * argument marks those granted per project; the rest apply to the whole application.
 */
package jetbrains.youtrack.core.security

/**
 * What a role lets its holder do; project permissions are granted per project, the others apply
 * everywhere.
 */
enum class Permission(val humanizedName: String, val isProjectPermission: Boolean = false) {
    /**
     * With no second argument a permission is global, as for application settings, users, groups,
     * roles, profiles and saved searches and tags.
     */
    ADMIN_READ_APP("Read Application Settings"),
    ADMIN_UPDATE_APP("Update Application Settings"),
    /**
     * Creating a project is global, while reading, updating and deleting one are granted per
     * project.
     */
    CREATE_PROJECT("Create Project"),
    /**
     * Each constant from here through VIEW_VOTERS passes true, so each is granted per project.
     */
    READ_PROJECT("Read Project", true),
    UPDATE_PROJECT("Update Project", true),
    DELETE_PROJECT("Delete Project", true),
    CREATE_ISSUE("Create Issue", true),
    READ_ISSUE("Read Issue", true),
    UPDATE_ISSUE("Update Issue", true),
    DELETE_ISSUE("Delete Issue", true),
    PRIVATE_READ_ISSUE("Read Issue Private Fields", true),
    PRIVATE_UPDATE_ISSUE("Update Issue Private Fields", true),
    CREATE_COMMENT("Create Comment", true),
    UPDATE_COMMENT("Update Comment", true),
    UPDATE_NOT_OWN_COMMENT("Update Not Own Comment", true),
    DELETE_COMMENT("Delete Comment", true),
    DELETE_NOT_OWN_COMMENT("Delete Not Own Comment", true),
    CREATE_ATTACHMENT_ISSUE("Create Attachment", true),
    DELETE_ATTACHMENT_ISSUE("Delete Attachment", true),
    DELETE_NOT_OWN_ATTACHMENT_ISSUE("Delete Not Own Attachment", true),
    VIEW_WATCHERS("View Watchers", true),
    READ_WORK_ITEM("Read Work Item", true),
    UPDATE_WORK_ITEM("Update Work Item", true),
    VIEW_VOTERS("View Voters", true),
    /**
     * Each constant from here to the end omits the flag, so each is global.
     */
    CREATE_USER("Create User"),
    READ_USER("Read User"),
    UPDATE_USER("Update User"),
    DELETE_USER("Delete User"),
    READ_USERGROUP("Read Group"),
    UPDATE_USERGROUP("Update Group"),
    READ_ROLE("Read Role"),
    READ_PROFILE("Read Own Profile"),
    READ_NOT_OWN_PROFILE("Read Not Own Profile"),
    UPDATE_PROFILE("Update Own Profile"),
    CREATE_WATCH_FOLDER("Create Saved Search and Tag"),
    UPDATE_WATCH_FOLDER("Update Saved Search and Tag"),
    DELETE_WATCH_FOLDER("Delete Saved Search and Tag"),
    SHARE_WATCH_FOLDER("Share Saved Search and Tag");

    /**
     * Computed on each read, not stored: "Create Saved Search and Tag" gives "create saved search
     * and tag".
     */
    val lowercasedHumanizedName: String get() = humanizedName.toLowerCase()
}
