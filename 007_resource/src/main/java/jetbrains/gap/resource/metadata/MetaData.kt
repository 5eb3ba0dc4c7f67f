package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ResourceFactory

/**
 * What a delegate knows of its property: the name it is stored under (null: the property's own),
 * the factory of its sub-resource and the filter of readable values.
 */
abstract class MetaData<S : Entity, T>(val name: String?, val factory: ResourceFactory<S, T>?, val filter: ((S, Any?) -> Boolean)?)

/**
 * Property and link metadata hold the same fields. Only the class tells a plain property from a
 * link to other entities.
 */
class PropertyMetaData<S : Entity, T>(name: String?, factory: ResourceFactory<S, T>?, filter: ((S, Any?) -> Boolean)? = null)
    : MetaData<S, T>(name, factory, filter)

class LinkMetaData<S : Entity, T>(name: String?, factory: ResourceFactory<S, T>?, filter: ((S, Any?) -> Boolean)? = null)
    : MetaData<S, T>(name, factory, filter)
