package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.event.change.LinkChangeData

/**
 * Tests if the given [it] is an instance of [LinkChangeData].
 */
private object IsLinkChangeData : (Any?) -> Boolean {
    /**
     * Accepts null and any type; null and non-LinkChangeData values yield false.
     */
    override fun invoke(it: Any?): Boolean = it is LinkChangeData

}
