/*
 * Adapts XdImportSettings to ImportSettings, reusing the JetPassSettings base for the wrapped
 * entity and container, and reads the entity's resolved import folder inside legacyTransactional.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.api.settings.ImportSettings
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdImportSettings

class JetPassImportSettings(xd: XdImportSettings, container: JetPassDAOContainer) :
    JetPassSettings<XdImportSettings>(xd, container), ImportSettings {

    override fun getImportFolder(): String {
        return legacyTransactional { xd.resolvedImportFolder }
    }
}
