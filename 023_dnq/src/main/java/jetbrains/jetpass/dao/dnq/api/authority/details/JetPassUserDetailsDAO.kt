/*
 * Stores and reads user details entities, handing every type-specific step to a serializer that
 * AuthModuleProviderManager finds for the entity or the API object. Reads run inside
 * legacyTransactional and pass each entity through canReadOrNull before wrapping, so entities the
 * caller may not read are dropped instead of failing. Creation resolves the owning user first, has
 * the serializer build the entity, then links the user; persist follows that with updateEntity.
 * Listing and single lookup also hide entities that a serializer reports as not compatible with
 * the API version.
 */
package jetbrains.jetpass.dao.dnq.api.authority.details

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.authority.UserDetailsDAO
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassMutableDAO
import jetbrains.jetpass.dao.dnq.api.canReadOrNull
import jetbrains.jetpass.dao.dnq.api.checkUpdatable
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.dao.dnq.api.resolveOrNull
import jetbrains.jetpass.dao.dnq.api.security.JetPassUserDetailsSecurity
import jetbrains.jetpass.dao.dnq.api.toSequence
import jetbrains.jetpass.dao.dnq.api.wrap
import jetbrains.jetpass.dao.dnq.authModule.AuthModuleProviderManager
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.sequence.impl.EmptySequence
import jetbrains.jetpass.sequence.impl.ListSequence
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence

class JetPassUserDetailsDAO(container: JetPassDAOContainer) : JetPassMutableDAO<UserDetails, XdBaseUserDetails>(container), UserDetailsDAO {

    /**
     * Source of the serializers that every type-specific step below goes through.
     */
    val authModuleProviderManager: AuthModuleProviderManager by bean()

    override val entityType: XdBaseUserDetails.Companion = XdBaseUserDetails
    override val apiType: Class<UserDetails> = UserDetails::class.java
    override val security: JetPassUserDetailsSecurity = JetPassUserDetailsSecurity()
    override val queryExecutor: QueryExecutor<XdBaseUserDetails> = QueryExecutor(XdBaseUserDetails, security)

    /**
     * Returns EmptySequence when the user or its id is null; an id that resolves to nothing or to
     * a non-XdUser gives an empty ListSequence. Unlike get and getAllItems, this path applies no
     * API-version compatibility check.
     */
    override fun getDetails(user: User?): Sequence<UserDetails> {
        return user?.id?.let { userID ->
            legacyTransactional {
                ListSequence(container.jetPassUserDAO.resolveOrNull(userID).let { xdUser ->
                    (xdUser as? XdUser)?.details?.asSequence()
                }.orEmpty().mapNotNull {
                    // Each readable details entity goes through wrapEntity, which throws
                    // DataAccessException when no serializer matches its type.
                    it.canReadOrNull(this)?.let { xdDetails -> wrapEntity(xdDetails) }
                }.asIterable())
            }
        } ?: EmptySequence
    }

    override fun getAllItems(): Sequence<UserDetails> {
        return legacyTransactional {
            // Starts from all details entities and narrows them through each serializer's
            // compatibility filter before converting them to the API sequence.
            filterAPIVersionCompatibleUserDetails(entityType.all()).toSequence(this)
        }
    }

    /**
     * Folds the query through the registered serializers in turn, so an entity stays only if every
     * filter keeps it; with no serializers the source comes back unchanged. Serializers that keep
     * the interface default pass the query through untouched.
     */
    fun filterAPIVersionCompatibleUserDetails(source: XdQuery<out XdBaseUserDetails>): XdQuery<XdBaseUserDetails> {
        return authModuleProviderManager.userDetailsSerializers.fold(source) { acc, serializer ->
            serializer.filterAPIVersionCompatibleUserDetails(acc)
        }
    }

    public override fun get(id: String?): UserDetails? {
        return id?.let { detailsId ->
            legacyTransactional {
                // A missing id, an entity with no matching serializer, one its serializer calls
                // incompatible, or one the caller cannot read all give null.
                resolveOrNull(detailsId)?.let { xdUserDetails ->
                    val serializer = authModuleProviderManager.findSerializer(xdUserDetails)
                    (xdUserDetails.takeIf { serializer?.isAPIVersionCompatibleUserDetails(xdUserDetails) == true })?.let {
                        it.canReadOrNull(this)?.let { xdUserDetails ->
                            xdUserDetails.wrap(this)
                        }
                    }
                }
            }
        }
    }

    override fun resolveOrNull(id: String): XdBaseUserDetails? =
        entityType.resolve(id)

    override fun canCreate(item: UserDetails?): Boolean {
        val user = item?.user
        // A null item or an item without a user sends null to security.canCreate.
        val xdUser = if (item == null || user == null) null else user.resolveOrNull(container.jetPassUserDAO)
        return security.canCreate(xdUser as XdUUIDObject?)
    }

    override fun createEntity(item: UserDetails): XdBaseUserDetails {
        val xdUser = item.user?.let { it.resolveOrNull(container.jetPassUserDAO) }
        // A missing or unresolvable user gives ItemNotFoundException, and a resolved user that is
        // not an XdUser gives DataAccessException.
        return if (xdUser == null) throw ItemNotFoundException("No user provided for details")
        else if (xdUser is XdUser) createEntityForUser(item, xdUser)
        else throw DataAccessException("Provided user can't have details")
    }

    @Throws(DataAccessException::class)
    private fun createEntityForUser(item: UserDetails, user: XdUser): XdBaseUserDetails {
        // Checked first so that an empty registry reports its own error instead of the
        // unknown-type error at the end.
        if (authModuleProviderManager.userDetailsSerializers.isEmpty()) throw DataAccessException("No serializers registered")
        val serializer = authModuleProviderManager.findSerializer(item)
        if (serializer != null) {
            // A null or unresolvable auth module reaches the serializer as null.
            val xdAuthModule = item.authModule?.let {
                it.resolveOrNull(container.jetPassAuthModuleDAO)
            }
            // The owner link is set here after the serializer builds the entity, so createEntity
            // is not given the user.
            return serializer.createEntity(item, xdAuthModule).also {
                it.user = user
            }
        }
        throw DataAccessException("Unknown details type: ${item.javaClass.simpleName}")
    }

    @Deprecated("Use persist(item: UserDetails, user: XdUser)")
    @Throws(DataAccessException::class)
    fun persist(item: UserDetails, user: Entity): Entity = persist(item, XdUser.wrap(user)).entity

    /**
     * Takes an already resolved XdUser and, unlike createEntity, also copies the item's fields
     * into the new entity through its serializer.
     */
    fun persist(item: UserDetails, user: XdUser): XdBaseUserDetails = createEntityForUser(item, user).also {
        updateEntity(it, item)
    }

    override fun wrapEntity(xd: XdBaseUserDetails): UserDetails {
        val serializer = authModuleProviderManager.findSerializer(xd)
        return if (serializer != null) {
            serializer.wrapEntity(xd)
        } else throw DataAccessException("Unknown details type: ${xd.entity.type}")
    }

    override fun updateEntity(xd: XdBaseUserDetails, item: UserDetails) {
        val serializer = authModuleProviderManager.findSerializer(xd)
        // When no serializer matches the entity, the update is skipped without an error.
        serializer?.updateEntity(xd, item)
    }

    fun resolveUserDetails(prototype: UserDetails): UserDetails? {
        val serializer = authModuleProviderManager.findSerializer(prototype)
        // Null when no serializer matches the prototype's type.
        return serializer?.resolveUserDetails(prototype)
    }

    override fun revoke(details: UserDetails) {
        // The details must resolve and pass checkUpdatable inside the DAO transaction before
        // resetSecret is called on them.
        container.daoTransaction {
            val xdDetails = resolve(details.id).let {
                it.checkUpdatable(this)
            }
            xdDetails.resetSecret()
        }
    }
}
