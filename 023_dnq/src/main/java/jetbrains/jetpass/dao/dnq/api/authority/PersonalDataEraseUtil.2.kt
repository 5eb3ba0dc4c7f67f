package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.dnq.XdSshPublicKey
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdVCSUserName
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName

/**
 * Built on first access and then shared, so every erase of a user sees the same rule tree. Each
 * entry is keyed by the database property name that getDBName resolves, not by the Kotlin property
 * name.
 */
val userEraser: Eraser by lazy {
    eraser {
        // The names for baseUser and baseOrgInviter are resolved against the XdBaseUser entity
        // type, while the nested links below are resolved against XdUser.
        erasedValues.add(XdUser::baseUser.getDBName(XdBaseUser::class.entityType))
        erasedValues.add(XdUser::baseOrgInviter.getDBName(XdBaseUser::class.entityType))

        nestedErasers[XdUser::userProfile.getDBName(XdUser::class.entityType)] = eraser {
            // An empty eraser lists no values of its own. The link is still registered as a nested
            // entry under the profile.
            nestedErasers[XdProfile::icqAccount.getDBName(XdProfile::class.entityType)] = eraser { }
            nestedErasers[XdProfile::skypeAccount.getDBName(XdProfile::class.entityType)] = eraser { }
            nestedErasers[XdProfile::linkedInAccount.getDBName(XdProfile::class.entityType)] = eraser { }
        }

        nestedErasers[XdUser::sshPublicKeys.getDBName(XdUser::class.entityType)] = eraser {
            // Only these three key properties are listed for each key reached through
            // sshPublicKeys.
            erasedValues.add(XdSshPublicKey::comment.getDBName(XdSshPublicKey::class.entityType))
            erasedValues.add(XdSshPublicKey::fingerPrint.getDBName(XdSshPublicKey::class.entityType))
            erasedValues.add(XdSshPublicKey::data.getDBName(XdSshPublicKey::class.entityType))
        }

        nestedErasers[XdUser::vcsUserNames.getDBName(XdUser::class.entityType)] = eraser {
            erasedValues.add(XdVCSUserName::name.getDBName(XdVCSUserName::class.entityType))
        }

        nestedErasers[XdUser::endUserAgreementConsent.getDBName(XdUser::class.entityType)] = eraser { }
    }
}
