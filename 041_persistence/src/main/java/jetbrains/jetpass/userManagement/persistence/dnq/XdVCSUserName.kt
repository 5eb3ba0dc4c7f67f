package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp

/** A name under which a user commits to version control. */
class XdVCSUserName(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdVCSUserName>("JPVCSUserName") {
        /** The user's name of that spelling, made when missing; none for no name. */
        fun findOrCreate(user: XdBaseUser, userName: String?): XdVCSUserName? {
            // Null, empty or blank names give null and create nothing.
            if (userName.isNullOrBlank()) return null
            // Matched per user: the same name for two users gives two entities.
            return query((XdVCSUserName::user eq user) and (XdVCSUserName::userName eq userName)).firstOrNull()
                ?: new {
                    this.user = user
                    this.userName = userName
                }
        }
    }

    var user: XdBaseUser by xdParent(XdBaseUser::vcsUserNames)
    var userName by xdRequiredStringProp(trimmed = true)

    val name: String
        get() = userName

    override val presentation: String
        get() = userName
}
