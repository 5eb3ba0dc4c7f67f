package jetbrains.jetpass.userManagement.persistence.merge.user

import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

/** Moves what a part of the program keeps for a user from a user being merged to the one that stays. */
interface UserMergeHandler {
    fun merge(removed: XdUser, staying: XdUser)
}

/** Runs every user merge handler, in the order Spring gives them. */
@Component
class UserMergeHandlers(@Autowired(required = false) private val handlers: List<UserMergeHandler> = emptyList()) {
    /**
     * Every handler gets the same pair. A handler that throws stops the ones after it.
     */
    fun merge(removed: XdUser, staying: XdUser) {
        handlers.forEach { it.merge(removed, staying) }
    }
}
