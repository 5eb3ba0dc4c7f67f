/*
 * Holds a client and scope; subclasses turn the user's approve-or-deny answer into a response.
 */
package jetbrains.jetpass.oauth2.server

import javax.ws.rs.core.Response

import jetbrains.jetpass.userManagement.persistence.dnq.XdService

abstract class ApproveAction (
    val client: XdService,
    val scope: Iterable<XdService>
) {
    abstract fun execute(approved: Boolean): Response
}
