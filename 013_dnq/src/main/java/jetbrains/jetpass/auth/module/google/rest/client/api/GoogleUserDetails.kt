package jetbrains.jetpass.auth.module.google.rest.client.api

import jetbrains.jetpass.api.authority.details.UserDetails

/** A user's Google account: its id at Google and the address of its picture. */
interface GoogleUserDetails : UserDetails {
    /**
     * Required: createEntity refuses details whose identifier is empty.
     */
    val identifier: String
    val avatar: String?
}
