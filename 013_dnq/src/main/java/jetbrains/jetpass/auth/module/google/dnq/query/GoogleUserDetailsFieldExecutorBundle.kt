/*
 * Registers three search fields on the user details query bundle. Each field's lambda takes every
 * Google user details entity and filters it on one property, so these fields only ever return
 * Google details. The googleID and authName fields compare with exact equality.
 */
package jetbrains.jetpass.auth.module.google.dnq.query

import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleUserDetails
import jetbrains.jetpass.dao.dnq.query.executorBundle.XdFieldExecutorBundle
import jetbrains.jetpass.dao.dnq.query.value.QValue
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query

class GoogleUserDetailsFieldExecutorBundle : XdFieldExecutorBundle<XdBaseUserDetails>(XdBaseUserDetails) {
    init {
        query(
            "googleID",
            QValue.value,
            "User details with given Google Account login",
            false
        ) {
            // The lambda gets the query value as it, and it must equal the stored identifier.
            XdGoogleUserDetails.all().query(XdGoogleUserDetails::identifier eq it)
        }

        query(
            "authName",
            userGoogleNameQueryFieldValuePattern,
            "User details with given name in Google Account",
            false
        ) {
            XdGoogleUserDetails.all().query(XdGoogleUserDetails::fullName eq it)
        }

        queryHas("avatar", "Has avatar") {
            // queryHas takes no value: a details entity matches whenever urlAvatar is set,
            // whatever it holds.
            XdGoogleUserDetails.all().query(XdGoogleUserDetails::urlAvatar ne null)
        }
    }
}
