package jetbrains.jetpass.dao.dnq.api

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.dao.api.API
import jetbrains.jetpass.dao.dnq.api.authority.JetPassProjectTeamDAO
import jetbrains.jetpass.dao.dnq.api.authority.JetPassUserDAO
import jetbrains.jetpass.dao.dnq.api.authority.JetPassUserGroupDAO
import jetbrains.jetpass.dao.dnq.api.authority.JetPassUserGroupDelegatingDAO
import jetbrains.jetpass.dao.dnq.api.authority.details.JetPassUserDetailsDAO
import jetbrains.jetpass.dao.dnq.api.authority.module.JetPassAuthModuleDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassPermissionDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassProjectDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassProjectRoleDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassResourceDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassRoleDAO
import jetbrains.jetpass.dao.dnq.api.settings.JetPassSettingsDAO
import jetbrains.jetpass.dao.dnq.api.ssl.JetPassKeyStoreDAO
import jetbrains.jetpass.dao.dnq.api.widget.JetPassWidgetDAO
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.event.mapping.TypeDescriptor
import kotlinx.dnq.XdModel
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

/**
 * The hub's DAOs, made once and handed out by name, and the mapping between the stored entities
 * and the items of the API. Spring knows it as "daoContainer".
 */
@Component("daoContainer")
open class JetPassDAOContainer : API {

    /**
     * Read on every access, not kept, so each call uses the store that SpringStoreContainer holds
     * at that moment.
     */
    open val store: TransientEntityStore
        get() = SpringStoreContainer.store

    /**
     * Each DAO is made on first use and then shared. Every DAO gets this container, so they can
     * reach one another without being created in any set order. by lazy is synchronized, so
     * concurrent first uses still make only one.
     */
    val jetPassUserDAO: JetPassUserDAO by lazy { JetPassUserDAO(this) }
    val jetPassUserGroupDAO: JetPassUserGroupDAO by lazy { JetPassUserGroupDAO(this) }
    val jetPassUserGroupDelegatingDAO: JetPassUserGroupDelegatingDAO by lazy { JetPassUserGroupDelegatingDAO(this) }
    val jetPassServiceDAO: JetPassServiceDAO by lazy { JetPassServiceDAO(this) }
    val jetPassProjectDAO: JetPassProjectDAO by lazy { JetPassProjectDAO(this) }
    val jetPassProjectTeamDAO: JetPassProjectTeamDAO by lazy { JetPassProjectTeamDAO(this) }
    val jetPassProjectRoleDAO: JetPassProjectRoleDAO by lazy { JetPassProjectRoleDAO(this) }
    val jetPassRoleDAO: JetPassRoleDAO by lazy { JetPassRoleDAO(this) }
    val jetPassResourceDAO: JetPassResourceDAO by lazy { JetPassResourceDAO(this) }
    val jetPassPermissionDAO: JetPassPermissionDAO by lazy { JetPassPermissionDAO(this) }
    val jetPassAuthModuleDAO: JetPassAuthModuleDAO by lazy { JetPassAuthModuleDAO(this) }
    val jetPassKeyStoreDAO: JetPassKeyStoreDAO by lazy { JetPassKeyStoreDAO(this) }
    val jetPassWidgetDAO: JetPassWidgetDAO by lazy { JetPassWidgetDAO(this) }
    val jetPassUserDetailsDAO: JetPassUserDetailsDAO by lazy { JetPassUserDetailsDAO(this) }
    val jetPassSettingsDAO: JetPassSettingsDAO by lazy { JetPassSettingsDAO(this) }

    /**
     * These give out the same instances as the fields above, typed as the API interfaces.
     */
    override val userDAO get() = jetPassUserDAO
    override val userGroupDAO get() = jetPassUserGroupDAO
    override val serviceDAO get() = jetPassServiceDAO
    override val projectDAO get() = jetPassProjectDAO
    override val roleDAO get() = jetPassRoleDAO
    override val permissionDAO get() = jetPassPermissionDAO
    override val userDetailsDAO get() = jetPassUserDetailsDAO
    override val settingsDAO get() = jetPassSettingsDAO

    /**
     * The licence of the hub as it is stored: its name and key, each null when not set.
     */
    val license: License?
        get() = daoTransaction(this) {
            // Runs in the thread's transaction. The result is null when the root service has no
            // licence.
            XdRoots.rootService.license?.let { License(it.licenseName, it.licenseKey) }
        }

    /**
     * A plain holder, so the values can still be used after the transaction ends.
     */
    class License(val name: String?, val key: String?)

    /**
     * Made on first use, when the Spring context can be asked. Keyed by entity type name; if two
     * descriptors name the same type, associateBy keeps only the last.
     */
    private val typeDescriptors: Map<String, TypeDescriptor> by lazy {
        SpringUtils.getSpringContext().getBeansOfType(TypeDescriptor::class.java).values.associateBy { it.entityType.entityType }
    }

    /**
     * How the audit shows entities of the type, taken from the nearest type up the type tree that
     * has a description; null when none has.
     */
    fun getDescriptorForEntityType(entityType: String): TypeDescriptor? =
        generateSequence(XdModel[entityType]) { it.parentNode }
            .mapNotNull { typeDescriptors[it.entityType.entityType] }
            .firstOrNull()
            ?: typeDescriptors[entityType]

    /**
     * The API interface that items of the entity type implement; null for a type the API does not
     * show.
     */
    fun getAPIType(entityType: String): Class<*>? = getDescriptorForEntityType(entityType)?.apiClass?.java

    /**
     * The id by which the API names the entity: the uuid of a uuid object, else the store's id.
     */
    fun convert(entity: Entity): String {
        // toXd gives the typed wrapper, so the uuid of a uuid object can be read.
        val xd = entity.toXd<XdEntity>()
        // Entities that are not uuid objects use the store's id string, so clients receive both
        // kinds of id.
        return (xd as? XdUUIDObject)?.uuid ?: entity.id.toString()
    }

    /**
     * The stored user, group, team or service an item of the API stands for; null when there is
     * none with its id.
     */
    fun authHolderFromAPI(holder: AuthorityHolder): XdAuthorityHolder? = when (holder) {
        is User -> holder.resolveOrNull(jetPassUserDAO)
        is UserGroup -> holder.resolveOrNull(jetPassUserGroupDAO)
        is ProjectTeam -> holder.resolveOrNull(jetPassProjectTeamDAO)
        is Service -> holder.resolveOrNull(jetPassServiceDAO)
        else -> holder.id?.let { XdAuthorityHolder.resolve(it) }
    }
}
