package jetbrains.jetpass.dao.dnq.api.authority.profile

import jetbrains.jetpass.api.authority.profile.Avatar
import jetbrains.jetpass.api.authority.profile.DefaultAvatar
import jetbrains.jetpass.api.authority.profile.GRAvatar
import jetbrains.jetpass.api.authority.profile.URLAvatar
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.service.api.UrlDAO
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdGravatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdURLAvatar

private val urlDAO: UrlDAO by bean("urlDAO")

/**
 * The picture of a user: at an address, from the e-mail address, or uploaded; its url is read
 * when it is made.
 */
abstract class JetPassBaseAvatar(override val url: String?) : Avatar {
    companion object {
        /**
         * Anything that is neither a URL avatar nor a Gravatar is taken as uploaded; an uploaded
         * avatar whose user is null gets a null url. The Gravatar url comes from the e-mail
         * address.
         */
        fun toAvatar(xd: XdAvatar, container: JetPassDAOContainer): JetPassBaseAvatar = when (xd) {
            is XdURLAvatar -> JetPassURLAvatar(xd.url)
            is XdGravatar -> JetPassGRAvatar(urlDAO.getEmailAvatar(xd.email, null, null).toString())
            else -> JetPassUploadedAvatar(xd.user?.let { urlDAO.getUserAvatarLink(it.uuid, null, null, null) })
        }
    }
}

class JetPassURLAvatar(url: String?) : JetPassBaseAvatar(url), URLAvatar

class JetPassGRAvatar(url: String?) : JetPassBaseAvatar(url), GRAvatar

/**
 * Implements only Avatar, with no narrower interface.
 */
class JetPassUploadedAvatar(url: String?) : JetPassBaseAvatar(url)

/**
 * The picture made from a user's name when the user has none of their own.
 */
class JetPassDefaultAvatar(user: XdBaseUser) : JetPassBaseAvatar(urlDAO.getDefaultAvatar(user.visibleName ?: user.login, null, null).toString()), DefaultAvatar
