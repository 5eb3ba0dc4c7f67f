package jetbrains.jetpass.pojo.api.authority

import jetbrains.jetpass.api.Alias
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.api.authority.profile.EmailContact

/**
 * Plain user details, as an auth module reads them from what it stored or from the outside system.
 */
open class BaseUserDetailsImpl : UserDetails {
    private var detailsId: String? = null

    override fun getId(): String? = detailsId

    fun setId(id: String?) {
        detailsId = id
    }

    override fun getAliasIds(): Iterable<String> = emptyList()

    override fun getAliases(): Iterable<Alias> = emptyList()

    override var user: User? = null
    override var authModule: AuthModule? = null
    /**
     * Read from authModule each time, so it cannot be set on its own; with no module or no module
     * name it is the empty string, never null.
     */
    override val authModuleName: String
        get() = authModule?.name.orEmpty()
    override var email: EmailContact? = null
    override var fullName: String? = null
}
