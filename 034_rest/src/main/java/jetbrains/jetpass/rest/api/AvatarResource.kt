/*
 * Serves a user's picture by user id inside a read-only transaction. Stored image data is answered
 * with its own MIME type, and an address or an email picture answers 303 See Other pointing there.
 * A user with neither gets an SVG drawn by AvatarGenerator, which /default also serves for any
 * name, with size and dpr defaulting to 40 and 1.0.
 */
package jetbrains.jetpass.rest.api

import java.net.URI
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Response
import jetbrains.jetpass.avatar.AvatarGenerator
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.api.UrlDAO
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdDataAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdGravatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdURLAvatar

/**
 * The users' pictures at the links the hub gives (urlDAO): an uploaded one as it was stored, one at
 * an address or of an email address by a redirect there, else one drawn from the name.
 */
@Path("/avatar")
class AvatarResource {
    private val urlDAO: UrlDAO by SpringUtils.bean("urlDAO")

    @GET
    @Path("/default")
    fun getDefault(@QueryParam("username") username: String?, @QueryParam("size") size: Int?, @QueryParam("dpr") dpr: Double?): Response =
        Response.ok(AvatarGenerator.generateAvatar(username.orEmpty(), AvatarGenerator.Size.approximate(size ?: 40), dpr ?: 1.0), "image/svg+xml").build()

    @GET
    @Path("/{id}")
    fun getAvatar(@PathParam("id") id: String, @QueryParam("size") size: Int?, @QueryParam("dpr") dpr: Double?): Response = legacyTransactional(readonly = true) {
        // An id that resolves to no user answers 404 before any picture is looked at.
        val user = XdBaseUser.resolve(id) ?: throw NotFoundException("No user $id")
        // A user with no profile or no picture falls to the else branch: the picture is drawn from
        // the visible name, or else the login, with the caller's size and dpr.
        when (val avatar = user.profile?.avatar) {
            is XdDataAvatar -> avatar.data?.let { Response.ok(it.content, it.mimeType).build() } ?: throw NotFoundException("No picture of $id")
            is XdURLAvatar -> Response.seeOther(URI.create(avatar.url.orEmpty())).build()
            is XdGravatar -> Response.seeOther(urlDAO.getEmailAvatar(avatar.email, size, dpr)).build()
            else -> getDefault(user.visibleName ?: user.login, size, dpr)
        }
    }
}
