/*
 * Builds a query of the distinct email contacts linked from all profiles, mapping each XdProfile
 * through ProfileEmailProperty.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import kotlin.reflect.KProperty1
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.mapDistinct

internal object ProfileEmailsQuery : () -> XdQuery<XdEmailContact> {
    /**
     * The cast gives the reference the typed KProperty1 form that mapDistinct takes.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): XdQuery<XdEmailContact> {
        return XdProfile.all().mapDistinct(ProfileEmailProperty as KProperty1<XdProfile, XdEmailContact?>)
    }
}
