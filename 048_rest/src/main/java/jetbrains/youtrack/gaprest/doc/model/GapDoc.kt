package jetbrains.youtrack.gaprest.doc.model

import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

/** The build of the tracker since which an element of the API is there. */
class ReleasedBuild(val version: String) {
    companion object {
        /** Elements that were there before the API's documentation kept builds. */
        val ANCIENT_TIMES = ReleasedBuild("")
    }
}

/** An element of the API's documentation: its description and the build it came with. */
abstract class GapDocElement {
    /**
     * Set only through doc; a later call replaces the earlier text.
     */
    var description: String? = null
        private set
    /**
     * Stays ANCIENT_TIMES unless since is called.
     */
    var since: ReleasedBuild = ReleasedBuild.ANCIENT_TIMES
        private set

    /**
     * The lambda runs at once, not when the documentation is read.
     */
    fun doc(text: () -> String) {
        description = text()
    }

    fun since(version: () -> String) {
        since = ReleasedBuild(version())
    }
}

/** The kinds of value a query parameter takes. */
enum class GQueryParamType { STRING, INTEGER, BOOLEAN }

/**
 * A named query parameter and its kind of value, described through doc.
 */
class GapMethodQueryParameter(val name: String, val type: GQueryParamType) : GapDocElement()

/** One method of a resource (getAll, create, get, update or delete) with its parameters. */
class GapMethodDocRef(val method: String) : GapDocElement() {
    /** The path parameters by name, with their descriptions. */
    val pathParameters = linkedMapOf<String, String>()
    /**
     * Kept in declaration order; the same name declared twice is listed twice.
     */
    val queryParameters = mutableListOf<GapMethodQueryParameter>()

    /**
     * A second description under the same name replaces the first but keeps its place in the
     * order.
     */
    fun pathParameter(name: String, description: String) {
        pathParameters[name] = description
    }

    /**
     * Same as pathParameter, with the description taken from a lambda run at once.
     */
    fun pathSegment(name: String, description: () -> String) = pathParameter(name, description())

    /**
     * init gets the parameter as its argument, not as its receiver.
     */
    fun queryParameter(name: String, type: GQueryParamType, init: (GapMethodQueryParameter) -> Unit) {
        queryParameters.add(GapMethodQueryParameter(name, type).also(init))
    }
}

/** A resource of the API with the methods it documents. */
open class GapResourceDocRef : GapDocElement() {
    /**
     * Kept in declaration order; declaring one method twice lists it twice.
     */
    val methods = mutableListOf<GapMethodDocRef>()

    /**
     * Private, so methods are only added through the five named builders below.
     */
    private fun method(name: String, init: GapMethodDocRef.() -> Unit) {
        methods.add(GapMethodDocRef(name).apply(init))
    }

    fun getAll(init: GapMethodDocRef.() -> Unit) = method("getAll", init)
    fun create(init: GapMethodDocRef.() -> Unit) = method("create", init)
    fun get(init: GapMethodDocRef.() -> Unit) = method("get", init)
    fun update(init: GapMethodDocRef.() -> Unit) = method("update", init)
    fun delete(init: GapMethodDocRef.() -> Unit) = method("delete", init)
}

/** A root resource of the API and the entity it serves. */
class GapRootResourceDocRef(val entity: KClass<*>, val resource: KClass<*>) : GapResourceDocRef()

/** A property of an entity: whether it is only read, and the resource it is served by. */
class GapPropertyDocRef(val name: String) : GapDocElement() {
    /**
     * False unless readOnly is called with true.
     */
    var isReadOnly = false
        private set
    /**
     * Null unless subResource is called.
     */
    var subResource: GapResourceDocRef? = null
        private set

    fun readOnly(value: () -> Boolean) {
        isReadOnly = value()
    }

    fun subResource(init: GapResourceDocRef.() -> Unit) {
        // A second call replaces the earlier sub-resource.
        subResource = GapResourceDocRef().apply(init)
    }
}

/** An entity of the API with its properties. */
class GapEntityDocRef<T : Any>(val entity: KClass<T>) : GapDocElement() {
    val properties = mutableListOf<GapPropertyDocRef>()

    /**
     * Only the property's name is kept, not the property itself.
     */
    fun property(property: KProperty1<T, *>, init: GapPropertyDocRef.() -> Unit) {
        properties.add(GapPropertyDocRef(property.name).apply(init))
    }
}

/** The documentation of a part of the API: its entities and root resources, filled by [init]. */
open class GapDocContainer(init: GapDocContainer.() -> Unit) {
    val entities = mutableListOf<GapEntityDocRef<*>>()
    val resources = mutableListOf<GapRootResourceDocRef>()

    /**
     * Runs inside the constructor, so a subclass's own fields are not yet initialized while init
     * fills the lists.
     */
    init {
        init()
    }

    /**
     * Inline and reified, so the entity's class comes from the type argument.
     */
    inline fun <reified T : Any> entity(init: GapEntityDocRef<T>.() -> Unit) {
        entities.add(GapEntityDocRef(T::class).apply(init))
    }
}
