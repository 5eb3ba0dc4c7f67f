/*
 * Maps stored widgets to the Widget API by filling in the hooks of JetPassMutableDAO: entity and
 * API types, security, a query executor, key fields, wrapping, resolving, creating and updating. A
 * widget is identified by its key, which must be present when one is created, and updates touch
 * only version and disabled. Two extra lookups sit outside those hooks: the installed version for
 * a key, and the readable services whose application name is in a given set.
 */
package jetbrains.jetpass.dao.dnq.api.widget

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.widget.Widget
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassMutableDAO
import jetbrains.jetpass.dao.dnq.api.wrapIfCanReadOrNull
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdWidget
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

/**
 * The dashboard widgets installed in the hub.
 */
class JetPassWidgetDAO(container: JetPassDAOContainer) : JetPassMutableDAO<Widget, XdWidget>(container) {

    override val entityType get() = XdWidget
    override val apiType get() = Widget::class.java
    override val security = JetPassWidgetSecurity()
    /**
     * Queries over widgets are filtered by the same security object that decides creation.
     */
    override val queryExecutor = QueryExecutor(XdWidget, security)

    /**
     * Widgets are matched by their key alone.
     */
    override val keyFields: Map<String, (Widget) -> Any?>
        get() = mapOf("key" to { widget: Widget -> widget.key })

    override fun wrapEntity(xd: XdWidget): Widget = JetPassWidget(xd, container)

    override fun resolveOrNull(id: String): XdWidget? = XdWidget.resolve(id)

    /**
     * Creation rights don't depend on the widget given, so item may be null here.
     */
    override fun canCreate(item: Widget?): Boolean = security.canCreate()

    override fun createEntity(item: Widget): XdWidget {
        // A widget without a key is refused with EmptyFieldException naming the Widget type and
        // the key field, before any entity is made.
        val key = item.key ?: throw EmptyFieldException(Widget::class.java.simpleName, "key")
        return XdWidget.new { this.key = key }
    }

    override fun updateEntity(xd: XdWidget, item: Widget) {
        // A null version keeps the stored one, and a write happens only on a difference: version
        // 1.2 over a stored 1.2 writes nothing.
        item.version?.let { if (xd.version != it) xd.version = it }
        // Unlike version, disabled is always copied from the item whenever it differs.
        if (xd.disabled != item.isDisabled) xd.disabled = item.isDisabled
    }

    /**
     * The version of the installed widget with the key; null when none is installed.
     */
    fun getLatestVersion(key: String): String? = jetbrains.jetpass.dnq.legacyTransactional {
        // If several widgets share the key, the version comes from whichever the query returns
        // first.
        XdWidget.query(XdWidget::key eq key).firstOrNull()?.version
    }

    /**
     * The services the principal may see whose application is one of the names.
     */
    fun getServicesForApplicationNames(applicationNames: Set<String>): List<Service> =
        XdService.all().asSequence()
            .filter { it.applicationName in applicationNames }
            .mapNotNull { it.wrapIfCanReadOrNull(container.jetPassServiceDAO) }
            .toList()
}
