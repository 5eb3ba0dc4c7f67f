/*
 * Base class for the settings wrappers. It lets any settings object reach its sibling settings: a
 * lambda picks the linked entity inside a `transaction`, and the container's settings DAO wraps
 * the result as the requested subtype.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.api.settings.Settings
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassUUIDItem
import jetbrains.jetpass.userManagement.persistence.dnq.XdSettings

abstract class JetPassSettings<XD: XdSettings>(xd: XD, container: JetPassDAOContainer) :
    JetPassUUIDItem<XD>(xd, container), Settings {

    /**
     * A null from `read` passes straight through as null. The cast to `S` is unchecked here, so
     * `S` must match what `wrapEntity` builds for that entity. Otherwise the mismatch shows up
     * only where the caller uses the result.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <S : Settings> wrap(read: (XD) -> XdSettings?): S? =
        transaction { read(xd)?.let { container.jetPassSettingsDAO.wrapEntity(it) as S } }

    override fun getLicenseSettings() = wrap<JetPassLicenseSettings> { it.licenseSettings }
    override fun getBackupSettings() = wrap<JetPassBackupSettings> { it.backupSettings }
    override fun getPublicSettings() = wrap<JetPassPublicSettings> { it.publicSettings }
    override fun getSmtpSettings() = wrap<JetPassSMTPSettings> { it.smtpSettings }
    override fun getJabberSettings() = wrap<JetPassJabberSettings> { it.jabberSettings }
    override fun getImportSettings() = wrap<JetPassImportSettings> { it.importSettings }
    override fun getThrottlingSettings() = wrap<JetPassThrottlingSettings> { it.throttlingSettings }
}
