package jetbrains.jetpass.userManagement.persistence.merge.findDuplicates

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.toList

/**
 * A way to tell that users are one person: two users that share a value it reads (ignoring case)
 * are duplicates.
 */
abstract class FindUserDuplicatesAlgorithm {
    /**
     * Each entry's field decides which values it is compared with, so a field named "login" is
     * matched against logins.
     */
    abstract fun values(user: XdUser): List<UserDuplicateCluster.Entry>
}

class FindDuplicateVisibleNamePlugin : FindUserDuplicatesAlgorithm() {
    override fun values(user: XdUser) = listOfNotNull(user.visibleName?.let { UserDuplicateCluster.Entry("name", it) })
}

class FindDuplicateProfileEmailAlgorithm : FindUserDuplicatesAlgorithm() {
    override fun values(user: XdUser) = listOfNotNull(user.profile.email?.email?.let { UserDuplicateCluster.Entry("email", it) })
}

class FindDuplicateLoginAlgorithm : FindUserDuplicatesAlgorithm() {
    /**
     * Every user has a login, so this always gives exactly one value.
     */
    override fun values(user: XdUser) = listOf(UserDuplicateCluster.Entry("login", user.login))
}

/** Reads the values of the user's logins through one auth module. */
abstract class FindDuplicateAuthSettingAlgorithm(val module: XdAuthModule) : FindUserDuplicatesAlgorithm() {
    /**
     * Only the user's details made through this module count.
     */
    protected fun details(user: XdUser) = user.details.toList().filter { it.authSetting == module }
}

class FindDuplicateAuthSettingEmailAlgorithm(module: XdAuthModule) : FindDuplicateAuthSettingAlgorithm(module) {
    override fun values(user: XdUser) = details(user).mapNotNull { d -> d.email?.email?.let { UserDuplicateCluster.Entry("email", it) } }
}

/** The name part of the module's email addresses, matched against logins. */
class FindDuplicateAuthSettingEmailUsernameAlgorithm(module: XdAuthModule) : FindDuplicateAuthSettingAlgorithm(module) {
    /**
     * An address without '@' is taken whole, because substringBefore returns the full string then.
     */
    override fun values(user: XdUser) = details(user).mapNotNull { d ->
        d.email?.email?.substringBefore('@')?.let { UserDuplicateCluster.Entry("login", it) }
    }
}

/** The name the module knows the user by (of its details of the given type), matched against logins. */
class FindDuplicateNameBaseAlgorithm<T : XdBaseUserDetails>(
    module: XdAuthModule,
    private val detailsType: XdEntityType<T>,
    private val name: (T) -> String?
) : FindDuplicateAuthSettingAlgorithm(module) {
    /**
     * Details of other types from the same module are filtered out first, so the cast only sees
     * the given type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun values(user: XdUser) = details(user)
        .filter { detailsType.enclosingEntityClass.isInstance(it) }
        .mapNotNull { d -> name(d as T)?.let { UserDuplicateCluster.Entry("login", it) } }
}
