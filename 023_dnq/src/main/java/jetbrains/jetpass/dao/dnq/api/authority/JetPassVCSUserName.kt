package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.api.authority.VCSUserName

/**
 * A name under which a user commits to version control.
 */
class JetPassVCSUserName(override val name: String) : VCSUserName
