@file:OptIn(ExperimentalTypeInference::class)

package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.impl.delegate.SingleValueResourceFactory
import kotlin.experimental.ExperimentalTypeInference
import kotlin.reflect.KProperty1

/*
 * The delegates of entity properties. Those of a DelegateProvider come from its doCreate* methods, so an entity
 * kept elsewhere (a database) serves them its own way and a POJO keeps plain values.
 */

@Suppress("UNCHECKED_CAST")
private val DelegateProvider<*>.provider get() = this as DelegateProvider<Entity>

/** A property that holds the initializer's value until it is set. */
@OverloadResolutionByLambdaReturnType
fun <Target> DelegateProvider<*>.delegate(initializer: () -> Target): Delegate<Entity, Target> =
        provider.doCreateDelegate(initializer)

/** A property served by the delegate that the factory makes. */
@OverloadResolutionByLambdaReturnType
@JvmName("delegateBy")
@Suppress("UNCHECKED_CAST")
fun <Self : Entity, Target> DelegateProvider<*>.delegate(factory: () -> Delegate<Self, Target>): Delegate<Self, Target> =
        provider.doCreateDelegate<Entity, Target>(factory = factory as () -> Delegate<Entity, Target>) as Delegate<Self, Target>

/** A property that may be null, holding the initializer's value until it is set. */
@OverloadResolutionByLambdaReturnType
fun <Target> DelegateProvider<*>.nullableDelegate(initializer: () -> Target?): Delegate<Entity, Target?> =
        provider.doCreateDelegate(initializer)

/** A property that may be null, served by the delegate that the factory makes. */
@OverloadResolutionByLambdaReturnType
@JvmName("nullableDelegateBy")
@Suppress("UNCHECKED_CAST")
fun <Self : Entity, Target> DelegateProvider<*>.nullableDelegate(factory: () -> Delegate<Self, Target?>): Delegate<Self, Target?> =
        provider.doCreateNullableDelegate<Entity, Target?>(factory as () -> Delegate<Entity, Target?>) as Delegate<Self, Target?>

/**
 * The cast to Delegate<Entity, String?> is unchecked. A provider whose wrapper does not yield a
 * String or null fails only when the property is used.
 */
@Suppress("UNCHECKED_CAST")
fun DelegateProvider<*>.string(): Delegate<Entity, String?> =
        provider.doCreateStringWrapperNullable<Entity>() as Delegate<Entity, String?>

/**
 * Unlike string(), this delegate is not nullable, so the provider must give a Boolean even before
 * anything is set.
 */
fun DelegateProvider<*>.boolean(): Delegate<Entity, Boolean> = provider.doCreateBooleanWrapper()

/**
 * Not nullable either, so the provider must give an Int even before anything is set.
 */
fun DelegateProvider<*>.integer(): Delegate<Entity, Int> = provider.doCreateIntWrapper()

/** The entity that holds this one in the given property. */
fun <Parent : Entity> DelegateProvider<*>.parent(property: KProperty1<Parent, *>): Delegate<Entity, Parent?> =
        provider.doCreateParentDelegate(property)

/** A property computed by the getter on each read. */
fun <T> readOnlyDelegate(getter: () -> T): ReadOnlyDelegate<Entity, T> = ReadOnlyDelegateImpl(getter)

/** A property computed by the getter on each read, whose sub-resource the factory makes. */
fun <R : Entity, T> readOnlyDelegate(resource: ReadOnlyResourceFactory<R, T>, getter: () -> T): ReadOnlyDelegate<R, T> =
        ReadOnlyDelegateImpl(getter, resource)

/** A property computed by the getter on the first read and kept. */
fun <T> cachingReadOnlyDelegate(getter: () -> T): ReadOnlyDelegate<Entity, T> = CachingReadOnlyDelegateImpl(getter)

/** A property whose value is not replaced but updated in place through its sub-resource. */
fun <T> editableDelegate(getter: () -> T): ReadOnlyDelegate<Entity, T> = ReadOnlyDelegateImpl(getter, SingleValueResourceFactory())
