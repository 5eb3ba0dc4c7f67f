/*
 * Adds the consent's address property, identified by its database name, to an eraser builder's
 * erasedValues.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdEndUserAgreementConsent
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.util.getEntityType

private object ConsentAddressEraser : (EraserBuilder<in XdEndUserAgreementConsent>) -> Unit {

    override fun invoke(builder: EraserBuilder<in XdEndUserAgreementConsent>) {
        // The name is resolved against the consent entity type, so the stored property name is
        // what gets added.
        builder.erasedValues.add(XdEndUserAgreementConsent::address.getDBName(XdEndUserAgreementConsent::class.getEntityType()))
    }

}
