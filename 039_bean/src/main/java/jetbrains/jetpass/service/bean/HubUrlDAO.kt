/*
 * Builds the hub's absolute links for users, groups, avatars, verification, invitations and
 * password restore. The base is chosen on each call: the base URL of the request being served,
 * else the home URL read in a transaction, else an empty string. Paths are UriBuilder templates
 * whose values build() encodes, and optional query parameters are left out when null. Email
 * avatars point to Gravatar rather than the hub.
 */
package jetbrains.jetpass.service.bean

import java.net.URI
import java.security.MessageDigest
import javax.ws.rs.core.UriBuilder

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.core.webr.async.RequestContext
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.api.UrlDAO
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import org.springframework.stereotype.Component

/**
 * The hub's links in mails and answers, under the hub's address as the request being served sees
 * it, else under the hub's home URL. Avatars are served by the REST API's /avatar.
 */
@Component("urlDAO")
class HubUrlDAO : UrlDAO {
    /**
     * Computed on every use, so links follow the request being served; with no request and no home
     * URL, links begin with "/".
     */
    private val base: String
        get() = ((RequestContext.baseURL as String?) ?: legacyTransactional { XdRoots.rootService.homeUrl } ?: "").removeSuffix("/")

    private fun link(path: String, baseUrl: String? = null): UriBuilder = UriBuilder.fromUri((baseUrl ?: base).removeSuffix("/") + "/").path(path)

    /**
     * A null value adds no parameter, so, for example, an unknown size is simply left out.
     */
    private fun UriBuilder.q(name: String, value: Any?): UriBuilder = if (value == null) this else queryParam(name, value)

    private fun UriBuilder.avatar(etag: String?, size: Int?, devicePixelRatio: Double?) = q("etag", etag).q("size", size).q("dpr", devicePixelRatio)

    /**
     * A null user gives an empty id, so the link ends in "users/".
     */
    override fun getUserProfileUrl(user: User?): String = link("users/{id}").build(user?.id.orEmpty()).toString()

    override fun getUserGroupUrl(group: UserGroup?): String = link("groups/{id}").build(group?.id.orEmpty()).toString()

    override fun getUserAvatarLink(userId: String, etag: String?, size: Int?, devicePixelRatio: Double?): String =
        link("api/rest/avatar/{id}").avatar(etag, size, devicePixelRatio).build(userId).toString()

    override fun getProjectIconLink(projectId: String, etag: String?, size: Int?, devicePixelRatio: Double?, requireDefault: Boolean): String =
        link("api/rest/avatar/project/{id}").avatar(etag, size, devicePixelRatio).q("default", requireDefault.takeIf { it }).build(projectId).toString()

    override fun getInfo(userId: String, size: Int?, devicePixelRatio: Double?): UrlDAO.AvatarInfo? =
        legacyTransactional { XdBaseUser.resolve(userId) }?.let { UrlDAO.AvatarInfo(URI.create(getUserAvatarLink(userId, null, size, devicePixelRatio)), userId) }

    override fun getDefaultAvatar(name: String, size: Int?, devicePixelRatio: Double?): URI =
        link("api/rest/avatar/default").q("username", name).avatar(null, size, devicePixelRatio).build()

    /** The Gravatar image of the address (its MD5 hash), a generated one when it has none. */
    override fun getEmailAvatar(email: String, size: Int?, devicePixelRatio: Double?): URI {
        // The address is trimmed and lowercased before hashing, then written as hex with two
        // digits per byte.
        val hash = MessageDigest.getInstance("MD5").digest(email.trim().toLowerCase().toByteArray()).joinToString("") { "%02x".format(it) }
        // Size times the ratio, truncated: 32 at 1.5 gives 48. A null ratio counts as 1, and a
        // null size leaves out "s".
        val pixels = size?.let { (it * (devicePixelRatio ?: 1.0)).toInt() }
        return UriBuilder.fromUri("https://www.gravatar.com/avatar/{hash}").q("s", pixels).q("d", "identicon").build(hash)
    }

    /**
     * Relative, with no base; null when no group id is given.
     */
    override fun getServiceRelativeUserGroupUri(groupId: String?): String? = groupId?.let { "groups/$it" }

    override fun getServerBaseUrl(): String = base

    override fun getVerifyContactURL(code: String): URI = link("verify/{code}").build(code)

    /** The REST API's check of the invitation, which goes on to the front end's invitation page. */
    override fun getInviteUri(code: String, serviceId: String, userId: String, baseUrl: String?): URI =
        link("api/rest/oauth2/interactive/invite/{code}", baseUrl).q("client_id", serviceId).q("userId", userId).build(code)

    override fun getPasswordRestoreUri(code: String): URI = link("auth/restore/{code}").build(code)
}
