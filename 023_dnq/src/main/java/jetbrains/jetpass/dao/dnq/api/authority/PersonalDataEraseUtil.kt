package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdURLAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEventOwnerDescriptor
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

// Properties and links of user details that hold personal data and get wiped on erase
val detailEraser: Eraser by lazy {
    // The eraser is built inside lazy, so it is only constructed on first access and then reused.
    // Typed entries name properties by reference; quoted entries name them by string, and nested
    // blocks apply their entries to the linked entity.
    eraser<XdBaseUserDetails> {
        -XdBaseUserDetails::cn
        -XdBaseUserDetails::firstname
        (XdBaseUserDetails::email) {
            -XdEmailContact::email
        }
        "jabber".invoke<XdJabberContact> {
            -XdJabberContact::jabber
        }
        "urlAvatar".invoke<XdURLAvatar> {
            -XdURLAvatar::url
            -"pictureUrl"
            -"avatarUrl"
        }
        -"thumbprint"
        -"commonName"
        -"login"
        -"fullName"
        -"identifier"
        -"password"
        -"userId"
        -"vcsName"
        -"email"
    }
}

val contactUser = XdContact::user

/**
 * Every event whose targetId equals the user UUID is matched; the sequence is lazy, so the query
 * runs only when iterated.
 */
val eventTargetQuery: (String) -> Sequence<XdEvent> = { userUUID: String ->
    XdEvent.query(XdEvent::targetId eq userUUID).asSequence()
}

/**
 * Owner descriptors are matched on their own uuid, which is compared with the user UUID.
 */
val eventOwnerDescriptorQuery: (String) -> Sequence<XdEventOwnerDescriptor> = { userUUID: String ->
    XdEventOwnerDescriptor.query(XdEventOwnerDescriptor::uuid eq userUUID).asSequence()
}
