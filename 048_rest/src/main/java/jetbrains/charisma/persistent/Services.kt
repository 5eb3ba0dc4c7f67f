package jetbrains.charisma.persistent

import jetbrains.charisma.authentication.AuthenticationManager
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.query.asSequence

val authenticationManager = AuthenticationManager()

/** The system user that takes over what deleted users leave; made on first use. */
val deletedUser: XdUser
    get() = XdUser.all().asSequence().firstOrNull { it.login == "deleted_user" } ?: XdUser.new {
        // Found by this login. If the login changes, another such user is made on the next read.
        login = "deleted_user"
        fullName = "Deleted User"
        isSystem = true
        banned = true
    }

val xdAllUsersGroup: XdUserGroup get() = XdUserGroup.allUsers

/** Settings of the whole tracker. */
class ApplicationMetaData {
    /** The most issues one search answers with. */
    @Volatile
    var maxExportItems: Int = Integer.getInteger("tracker.maxExportItems", 500)

    /** The largest file one upload takes, in bytes. */
    @Volatile
    var maxUploadFileSize: Long = java.lang.Long.getLong("jetbrains.webr.maxUploadFileSize", 10L * 1024 * 1024)
}

val xdApplicationMetaData = ApplicationMetaData()

/** While set on a thread, the changes it saves send no notifications. */
class SilentApplyEventMarker {
    // A count, not a flag, so nested add and remove pairs keep it set until the outermost remove.
    // E.g. add, add, remove leaves it set.
    private val depth = ThreadLocal.withInitial { 0 }

    fun add() {
        depth.set(depth.get() + 1)
    }

    fun remove() {
        // Never goes below 0, so an extra remove cannot cancel a later add.
        depth.set(maxOf(0, depth.get() - 1))
    }

    val isSet: Boolean get() = depth.get() > 0
}

val silentApplyEventMarker = SilentApplyEventMarker()

/** The search language's parser. */
val parser = jetbrains.charisma.parser.SearchParser()
