/*
 * Declares how links are produced for users, groups, avatars, project icons and for contact,
 * invite and password-restore codes, some as String and others as URI. Avatar and icon methods
 * take an optional etag, size and device pixel ratio. getInfo pairs an avatar URI with an id in
 * AvatarInfo, and the companion holds a fixed id for the default avatar entity.
 */
package jetbrains.jetpass.service.api

import java.net.URI

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup

interface UrlDAO {

    /**
     * Accepts a null user but still declares a non-null String result.
     */
    fun getUserProfileUrl(user: User?): String

    fun getUserGroupUrl(group: UserGroup?): String

    fun getUserAvatarLink(userId: String,
                          etag: String?,
                          size: Int?,
                          devicePixelRatio: Double?): String

    /**
     * requireDefault defaults to false, so Kotlin callers may leave it out.
     */
    fun getProjectIconLink(projectId: String,
                           etag: String?,
                           size: Int?,
                           devicePixelRatio: Double?,
                           requireDefault: Boolean = false): String

    fun getInfo(userId: String,
                size: Int?,
                devicePixelRatio: Double?): AvatarInfo?

    fun getDefaultAvatar(name: String,
                         size: Int?,
                         devicePixelRatio: Double?): URI

    fun getEmailAvatar(email: String,
                       size: Int?,
                       devicePixelRatio: Double?): URI

    fun getServiceRelativeUserGroupUri(groupId: String?): String?

    fun getServerBaseUrl(): String

    fun getVerifyContactURL(code: String): URI
    /**
     * Unlike FrontendURLProvider.getInviteURL, serviceId and userId must be non-null here; only
     * baseUrl is optional.
     */
    fun getInviteUri(code: String, serviceId: String, userId: String, baseUrl: String?): URI

    fun getPasswordRestoreUri(code: String): URI

    class AvatarInfo(val uri: URI, val id: String)

    companion object {
        const val DEFAULT_AVATAR_ENTITY_ID = "00000000"
    }
}
