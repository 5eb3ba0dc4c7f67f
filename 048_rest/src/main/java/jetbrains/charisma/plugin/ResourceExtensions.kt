package jetbrains.charisma.plugin

import jetbrains.gap.resource.Entity

/** A plug-in that adds its own part (an extension) to each REST entity of the kind [P], under the plug-in's name. */
interface ResourcePlugin<P : Entity, E : Entity> {
    val name: String

    fun getExtension(parent: P): E
}

/** Gives the extensions that the plug-ins (Spring beans) add to an entity. */
abstract class ResourceExtensionProvider<P : Entity, E : Entity, Plugin : ResourcePlugin<P, E>> {
    abstract var extensions: Collection<Plugin>

    /**
     * associate keeps the last plug-in when two share a name.
     */
    fun getExtensions(parent: P): Map<String, E> = extensions.associate { it.name to it.getExtension(parent) }
}

/** The extensions of [parent] as one entity, named [name] in its parent. */
abstract class PluggableResourceExtensionPoint<P : Entity, E : Entity>(val parent: P?, val name: String) : Entity() {
    abstract val extensionProvider: ResourceExtensionProvider<P, E, *>

    /**
     * E.g. a parent id "2-5" and the name "ext" give "2-5.ext"; with no parent it is ".ext".
     */
    override val id: String get() = (parent?.id ?: "") + "." + name

    /**
     * Empty when there is no parent.
     */
    open fun getAll(): Map<String, E> = parent?.let { extensionProvider.getExtensions(it) } ?: emptyMap()
}
