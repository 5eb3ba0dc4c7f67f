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
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.dnq.XdSshPublicKey
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdVCSUserName
import kotlinx.dnq.XdEntity
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName

// Properties and links of user details that hold personal data and get wiped on erase
internal fun createDetailEraser(): Eraser =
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

/**
 * Each entry is keyed by the database property name that getDBName resolves, not by the Kotlin
 * property name.
 */
internal fun createUserEraser(): Eraser =
    eraser<XdUser> {
        // The user's login and visible name are properties of the XdBaseUser entity type, so their
        // names are resolved against it, while the nested links below are resolved against XdUser.
        erasedValues.add(XdBaseUser::login.getDBName(XdBaseUser::class.entityType))
        erasedValues.add(XdBaseUser::visibleName.getDBName(XdBaseUser::class.entityType))

        nestedErasers[XdUser::profile.getDBName(XdUser::class.entityType)] = eraser<XdProfile> {
            erasedValues.add(XdProfile::icqAccount.getDBName(XdProfile::class.entityType))
            erasedValues.add(XdProfile::skypeAccount.getDBName(XdProfile::class.entityType))
            erasedValues.add(XdProfile::linkedInAccount.getDBName(XdProfile::class.entityType))
        }

        nestedErasers[XdUser::sshPublicKeys.getDBName(XdUser::class.entityType)] = eraser<XdSshPublicKey> {
            // Only these three key properties are listed for each key reached through
            // sshPublicKeys.
            erasedValues.add(XdSshPublicKey::comment.getDBName(XdSshPublicKey::class.entityType))
            erasedValues.add(XdSshPublicKey::fingerPrint.getDBName(XdSshPublicKey::class.entityType))
            erasedValues.add(XdSshPublicKey::data.getDBName(XdSshPublicKey::class.entityType))
        }

        nestedErasers[XdUser::vcsUserNames.getDBName(XdUser::class.entityType)] = eraser<XdVCSUserName> {
            erasedValues.add(XdVCSUserName::name.getDBName(XdVCSUserName::class.entityType))
        }

        nestedErasers[XdUser::endUserAgreementConsent.getDBName(XdUser::class.entityType)] = eraser<XdEntity> { }
    }
