// Stand-in for the entity store library's XdModel: the registry of typed entity types. It finds them on the
// class path, builds the type tree and the model's metadata (properties, constraints, links and their
// delete policies), and gives the stores the entity classes' hooks (beforeFlush, destructor).
package kotlinx.dnq

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UniqueIndexViolationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.*
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.simple.XdLinkMeta
import kotlinx.dnq.simple.XdPropertyMeta
import kotlinx.dnq.simple.XdSimplePropertyMeta
import mu.KLogging
import java.lang.reflect.Modifier
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KProperty
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter

object XdModel : KLogging(), TransientEntityStoreImpl.EntityModel {
    private val types = LinkedHashSet<XdEntityType<*>>()
    private val declared = ConcurrentHashMap<Class<*>, MutableMap<String, XdPropertyMeta>>()
    @Volatile private var nodes: Map<String, XdHierarchyNode>? = null
    @Volatile private var metaDataValue: ModelMetaDataImpl? = null

    init {
        TransientEntityStoreImpl.defaultModel = this
    }

    @Synchronized
    fun registerType(entityType: XdEntityType<*>) {
        if (types.add(entityType)) {
            nodes = null
            metaDataValue = null
        }
    }

    /** Registers the entity types of the typed entity classes found in [urls]. */
    fun scanURLs(name: String, urls: Array<URL>) {
        if (urls.isEmpty()) return logger.info { "$name: nothing to scan" }
        val reflections = org.reflections.Reflections(
            org.reflections.util.ConfigurationBuilder().setUrls(urls.toList()).setScanners(org.reflections.scanners.SubTypesScanner())
        )
        val classes = reflections.getSubTypesOf(XdEntity::class.java)
        logger.info { "$name: ${classes.size} entity classes found" }
        classes.forEach { cls ->
            try {
                (cls.kotlin.companionObjectInstance as? XdEntityType<*>)?.let { registerType(it) }
            } catch (e: Throwable) {
                logger.warn { "Can't register entity class ${cls.name}: $e" }
            }
        }
    }

    /** The type tree by entity type name. */
    val hierarchy: Map<String, XdHierarchyNode>
        @Synchronized get() = nodes ?: buildNodes().also { nodes = it }

    operator fun get(entityType: XdEntityType<*>): XdHierarchyNode? = hierarchy[entityType.entityType]
    operator fun get(entityType: String): XdHierarchyNode? = hierarchy[entityType]

    fun getOrThrow(entityType: String): XdHierarchyNode =
        get(entityType) ?: throw IllegalArgumentException("Entity type $entityType is not registered in the model")

    private fun buildNodes(): Map<String, XdHierarchyNode> {
        val byClass = types.associateBy { it.enclosingEntityClass }
        val result = LinkedHashMap<String, XdHierarchyNode>()
        fun node(type: XdEntityType<*>): XdHierarchyNode = result[type.entityType] ?: run {
            var superClass: Class<*>? = type.enclosingEntityClass.superclass
            while (superClass != null && superClass != XdEntity::class.java && byClass[superClass] == null) superClass = superClass.superclass
            val parent = superClass?.let { byClass[it] }?.let { node(it) }
            XdHierarchyNode(type, parent).also {
                result[type.entityType] = it
                parent?.children?.add(it)
            }
        }
        types.toList().forEach { node(it) }
        return result
    }

    // ---- properties declared by the delegates

    /** Records what a delegate declares, once per class and property. */
    fun registerProperty(property: KProperty<*>, meta: () -> XdPropertyMeta) {
        val ownerClass = declaringClass(property) ?: return
        val map = declared.computeIfAbsent(ownerClass) { ConcurrentHashMap() }
        if (!map.containsKey(property.name) && map.putIfAbsent(property.name, meta()) == null) metaDataValue = null
    }

    /** The class that declares a property (a member property reference or a delegated property). */
    fun declaringClass(property: KProperty<*>): Class<*>? = try {
        property.javaField?.declaringClass ?: property.javaGetter?.declaringClass
    } catch (e: Throwable) {
        null
    }?.takeIf { XdEntity::class.java.isAssignableFrom(it) }

    /** The properties a class declares; collected by making one instance of the class (or of a subclass) over no entity. */
    fun declaredProperties(cls: Class<*>): Map<String, XdPropertyMeta> {
        if (cls !in probed) probe(cls)
        return declared[cls] ?: emptyMap()
    }

    private val probed = ConcurrentHashMap.newKeySet<Class<*>>()

    private fun probe(cls: Class<*>) {
        probed.add(cls)
        val concrete = if (!Modifier.isAbstract(cls.modifiers)) cls
        else synchronized(this) { types.map { it.enclosingEntityClass }.firstOrNull { cls.isAssignableFrom(it) && !Modifier.isAbstract(it.modifiers) } }
        try {
            concrete?.getConstructor(Entity::class.java)?.newInstance(NoEntity)
        } catch (e: Throwable) {
            logger.debug { "Can't read the properties of ${cls.name}: $e" }
        }
    }

    /** The property's meta data, declared by [cls] or one of its superclasses. */
    fun findProperty(cls: Class<*>, propertyName: String): XdPropertyMeta? =
        generateSequence(cls) { it.superclass }.takeWhile { it != Any::class.java }
            .firstNotNullOfOrNull { declaredProperties(it)[propertyName] }

    // ---- metadata for the stores

    override val metaData: ModelMetaData get() = metaDataValue ?: buildMetaData().also { metaDataValue = it }

    @Synchronized
    private fun buildMetaData(): ModelMetaDataImpl {
        val model = ModelMetaDataImpl()
        val hierarchy = hierarchy
        hierarchy.values.forEach { node ->
            model.addEntityMetaData(EntityMetaData(node.entityType.entityType, node.parentNode?.entityType?.entityType,
                Modifier.isAbstract(node.entityClass.modifiers)))
        }
        val ends = HashMap<Pair<Class<*>, String>, AssociationEndMetaData>()
        val links = ArrayList<Triple<XdHierarchyNode, String, XdLinkMeta>>()
        hierarchy.values.forEach { node ->
            val entityMetaData = model.getEntityMetaData(node.entityType.entityType)!!
            node.ownProperties.forEach { (name, meta) ->
                when (meta) {
                    is XdSimplePropertyMeta -> entityMetaData.addPropertyMetaData(
                        SimplePropertyMetaDataImpl(meta.dbName, meta.typeName, meta.required, meta.unique))
                    is XdLinkMeta -> {
                        val targetType = try { meta.targetType().entityType } catch (e: Throwable) { null } ?: return@forEach
                        val end = AssociationEndMetaData(meta.dbName, targetType, meta.cardinality,
                            meta.onDelete == OnDeletePolicy.CASCADE, meta.onDelete == OnDeletePolicy.CLEAR,
                            meta.onTargetDelete == OnDeletePolicy.CASCADE, meta.onTargetDelete == OnDeletePolicy.CLEAR,
                            (meta.onTargetDelete as? OnDeletePolicy.FAIL_PER_TYPE)?.message?.let { message ->
                                { owner: Entity, target: Entity -> message(owner, target) }
                            })
                        end.isParentEnd = meta.isParentEnd
                        entityMetaData.addAssociationEndMetaData(end)
                        ends[node.entityClass to name] = end
                        links.add(Triple(node, name, meta))
                    }
                }
            }
        }
        val done = HashSet<AssociationEndMetaData>()
        links.forEach { (node, name, meta) ->
            val end = ends[node.entityClass to name]!!
            if (end in done) return@forEach
            val opposite = meta.oppositeProperty?.let { p ->
                val ownerClass = declaringClass(p)
                ownerClass?.let { c -> generateSequence<Class<*>>(c) { it.superclass }.firstNotNullOfOrNull { ends[it to p.name] } }
            }
            val type = when {
                meta.isParentEnd || meta.isChildEnd -> AssociationType.Aggregation
                opposite != null -> AssociationType.Undirected
                else -> AssociationType.Directed
            }
            if (opposite != null && opposite !in done) {
                val parentFirst = if (end.isParentEnd) end to opposite else if (opposite.isParentEnd) opposite to end else end to opposite
                AssociationMetaData(type, parentFirst.first, parentFirst.second)
                done.add(opposite)
            } else {
                AssociationMetaData(type, end, null)
            }
            done.add(end)
        }
        return model
    }

    /** The registered entity type of a typed entity class. */
    @Suppress("UNCHECKED_CAST")
    fun <T : XdEntity> typeOf(entityClass: Class<T>): XdEntityType<T> =
        synchronized(this) { types.firstOrNull { it.enclosingEntityClass == entityClass } } as XdEntityType<T>?
            ?: (entityClass.kotlin.companionObjectInstance as? XdEntityType<T>)
            ?: throw IllegalArgumentException("${entityClass.name} has no entity type")

    private fun node(entity: Entity) = hierarchy[entity.type] ?: throw IllegalArgumentException("Entity type ${entity.type} is not registered in the model")

    fun <T : XdEntity> wrap(entity: Entity): T {
        @Suppress("UNCHECKED_CAST")
        return node(entity).entityType.wrap(entity) as T
    }

    override fun beforeFlush(entity: TransientEntity) {
        val node = hierarchy[entity.type] ?: return
        wrap<XdEntity>(entity).beforeFlush()
        if (entity.isRemoved) return
        val errors = generateSequence(node) { it.parentNode }.flatMap { it.ownProperties.values.asSequence() }
            .filterIsInstance<XdSimplePropertyMeta>()
            .filter { it.constraints.isNotEmpty() && entity.hasChanges(it.dbName) }
            .flatMap { meta -> val value = entity.getProperty(meta.dbName); meta.constraints.asSequence().mapNotNull { it(value) } }
            .map { UserConstraintValidationException(it, entity) }
            .toSet() + compositeIndexClashes(node, entity)
        if (errors.isNotEmpty()) throw ConstraintsValidationException(errors)
    }

    /** The composite indices of the entity's types (unique combinations of properties and links) that another entity holds already. */
    private fun compositeIndexClashes(node: XdHierarchyNode, entity: TransientEntity): List<UniqueIndexViolationException> {
        val session = entity.store.threadSession ?: return emptyList()
        return generateSequence(node) { it.parentNode }.flatMap { n -> n.entityType.compositeIndices.asSequence().map { n to it } }.mapNotNull { (n, index) ->
            val dbNames = index.map { p -> findProperty(n.entityClass, p.name)?.dbName ?: p.name }
            fun key(e: Entity) = dbNames.map { e.getProperty(it) ?: e.getLink(it)?.id }
            val own = key(entity)
            // This stub finds a clash by comparing this entity's key with that of every other
            // entity of the type in the session, and buildMetaData adds no index to the metadata.
            // The library instead keeps composite indices as unique key indices in the store's
            // model metadata.
            val clash = session.getAll(n.entityType.entityType).any { other -> other.id != entity.id && key(other) == own }
            if (clash) UniqueIndexViolationException(entity, dbNames.joinToString(", "), own.joinToString(", ")) else null
        }.toList()
    }

    override fun destructor(entity: TransientEntity) {
        if (hierarchy[entity.type] != null) wrap<XdEntity>(entity).destructor()
    }

    /** Placeholder entity for making an instance of a class just to read the delegates it declares. */
    private object NoEntity : Entity {
        override fun getId() = jetbrains.exodus.entitystore.PersistentEntityId(-1, -1)
        override fun getType() = ""
        override fun getProperty(propertyName: String): Comparable<*>? = null
        override fun setProperty(propertyName: String, value: Comparable<*>) = false
        override fun deleteProperty(propertyName: String) = false
        override fun getBlob(blobName: String): java.io.InputStream? = null
        override fun getBlobString(blobName: String): String? = null
        override fun setBlob(blobName: String, blob: java.io.InputStream) {}
        override fun setBlobString(blobName: String, blobString: String) = false
        override fun deleteBlob(blobName: String) = false
        override fun getBlobNames() = emptyList<String>()
        override fun addLink(linkName: String, target: Entity) = false
        override fun getLink(linkName: String): Entity? = null
        override fun setLink(linkName: String, target: Entity?) = false
        override fun getLinks(linkName: String) = jetbrains.exodus.entitystore.iterate.EntityIterableBase.EMPTY
        override fun deleteLink(linkName: String, target: Entity) = false
        override fun deleteLinks(linkName: String) {}
        override fun delete() = false
    }
}
