package jetbrains.jetpass.pojo.api.authority.profile

import jetbrains.jetpass.api.authority.profile.EmailContact

/** A plain email contact, as given by a caller. */
data class EmailContactImpl @JvmOverloads constructor(
    override val email: String?,
    override val isVerified: Boolean? = null
) : EmailContact
