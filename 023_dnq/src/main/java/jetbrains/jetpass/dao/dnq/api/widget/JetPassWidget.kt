/*
 * Exposes a stored XdWidget through the Widget API, with most properties read inside
 * legacyTransactional. The latest version and the accessible services are obtained through the
 * container's widget DAO, using the widget's key or application names. The owner is always the
 * guest user, wrapped through the user DAO. The archive id and repository icon URL are always
 * null.
 */
package jetbrains.jetpass.dao.dnq.api.widget

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.widget.Widget
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassUUIDItem
import jetbrains.jetpass.dao.dnq.api.wrap
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdGuestUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdWidget

class JetPassWidget(xd: XdWidget, container: JetPassDAOContainer) : JetPassUUIDItem<XdWidget>(xd, container), Widget {
    override val key: String get() = legacyTransactional { xd.key }
    override val version: String get() = legacyTransactional { xd.version }
    /**
     * Alias of version, read through the same transactional getter.
     */
    val installedVersion: String get() = version
    /**
     * Looked up by key through the widget DAO rather than read from the entity, so it may be null.
     */
    val latestVersion: String? get() = container.jetPassWidgetDAO.getLatestVersion(xd.key)
    override val isInstalledFromRepository: Boolean get() = legacyTransactional { xd.installedFromRepository }
    val manifest: String? get() = legacyTransactional { xd.manifest }

    override val owner: User
        get() = legacyTransactional {
            XdGuestUser.instance.wrap(container.jetPassUserDAO)
        }

    override val isDisabled: Boolean get() = legacyTransactional { xd.disabled }
    val applicationNames: Iterable<String> get() = legacyTransactional { xd.applicationNames }

    val accessibleServices: Iterable<Service> get() = legacyTransactional {
        (container.jetPassWidgetDAO).getServicesForApplicationNames(xd.applicationNames)
    }

    val capabilities: Iterable<String> get() = legacyTransactional { xd.capabilities }

    override val archiveId: String? get() = null
    val repositoryIconUrl: String? get() = null
    val repositoryUrl: String?
        get() = legacyTransactional {
            // Gives the repository page URL only for widgets installed from the repository;
            // otherwise it is null.
            PluginRepositoryClient.getWidgetPageUrl(xd.key).takeIf { xd.installedFromRepository }
        }
}
