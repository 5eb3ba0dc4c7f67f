/*
 * In-memory Google account details; identifier throws if read before it is set, while avatar may
 * stay null.
 */
package jetbrains.jetpass.auth.module.google.api.user.details

import jetbrains.jetpass.auth.module.google.rest.client.api.GoogleUserDetails
import jetbrains.jetpass.pojo.api.authority.BaseUserDetailsImpl

/** A Google account as Google describes it. */
class GoogleUserDetailsImpl : BaseUserDetailsImpl(), GoogleUserDetails {
    override lateinit var identifier: String
    override var avatar: String? = null
}
