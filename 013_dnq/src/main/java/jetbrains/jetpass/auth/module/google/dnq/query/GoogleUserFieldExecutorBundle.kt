/*
 * Registers the googleID and authName search fields for users. Each field finds Google user
 * details by exact equality on one property, then maps those details to the users who own them.
 * The result is a user query, not a details query.
 */
package jetbrains.jetpass.auth.module.google.dnq.query

import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleUserDetails
import jetbrains.jetpass.dao.dnq.query.executorBundle.XdFieldExecutorBundle
import jetbrains.jetpass.dao.dnq.query.value.QValue
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

/**
 * The Component annotation lets Spring create this bundle as a bean.
 */
@Component
open class GoogleUserFieldExecutorBundle : XdFieldExecutorBundle<XdBaseUser>(XdBaseUser) {
    init {
        query(
            "googleID",
            QValue.value,
            "Users with the given Google identifier"
        ) {
            XdGoogleUserDetails
                .all()
                .query(XdGoogleUserDetails::identifier eq it)
                .mapDistinct(XdGoogleUserDetails::user)
        }

        query(
            "authName",
            userGoogleNameQueryFieldValuePattern,
            "Users with the given name provided by Google"
        ) {
            // authName uses the same value pattern as the details bundle's authName field.
            XdGoogleUserDetails
                .all()
                .query(XdGoogleUserDetails::fullName eq it)
                .mapDistinct(XdGoogleUserDetails::user)
        }
    }
}
