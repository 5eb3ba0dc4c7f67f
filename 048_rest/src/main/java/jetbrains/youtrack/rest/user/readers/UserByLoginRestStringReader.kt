/*
 * Maps a login from a REST parameter to its XdUser inside a transient-store transaction.
 */
package jetbrains.youtrack.rest.user.readers

import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.persistent.XdUser

import org.springframework.stereotype.Component

@Component
class UserByLoginRestStringReader : TransformerStringReader<XdUser>("userByLogin") {
    /**
     * The !! throws a NullPointerException when findUser returns null for the login.
     */
    override fun fromString(source: String): XdUser = DnqUtils.getTransientStore().transactional { XdUser.findUser(source)!! }
}
