/*
 * Holds a Google profile's parsed fields and exposes them through the User contract, removing the
 * size parameter from the avatar URL.
 */
package jetbrains.jetpass.auth.module.google.dnq.ui.login

@Suppress("PropertyName")
class GoogleUser : User {
    /**
     * lateinit, so reading identifier before id is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var id: String
    var name: String? = null
    override var email: String? = null
    var picture: String? = null

    override val identifier: String
        get() = id
    override val fullName: String?
        get() = name
    override val avatar: String?
        get() = picture?.removeSizeParameter()

    override fun toString() = "[Google: ${id}]"

    companion object {
        val FIELDS = "id,name,picture,email"
    }
}
