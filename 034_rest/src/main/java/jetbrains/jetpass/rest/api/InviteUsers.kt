/*
 * Invites each email through the user DAO and returns one JSON entry per address, in input order.
 * When the DAO returns null for an address, its entry is null; otherwise the invited user is added
 * to the given group, if any, and serialized.
 */
package jetbrains.jetpass.rest.api

import javax.servlet.http.HttpServletRequest

import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.rest.api.serialization.impl.asJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.RequestFieldQuery

internal class InviteUsers(
    private val resource: UserDAOResource,
    private val request: HttpServletRequest,
    private val emails: List<String>,
    private val baseUrl: String?,
    private val groupID: String?
) : () -> List<UserJSON?> {

    override fun invoke(): List<UserJSON?> {
        // One field query, parsed from the request, selects the JSON fields for every invited
        // user.
        val fieldQuery = RequestFieldQuery(request)
        return emails.map { email ->
            resource.dao.invite(email, baseUrl)?.let { invitedUser ->
                if (!groupID.isNullOrEmpty()) {
                    resource.api.userGroupDAO.addUser(groupID, invitedUser.id)
                }
                legacyTransactional {
                    invitedUser.asJSON(fieldQuery)
                }
            }
        }
    }
}
