/*
 * A base entity that creates its property delegates. A supplied factory is used only on non-POJO
 * entities; POJOs, or calls without a factory, get plain NotNull or Nullable holders. The typed
 * wrapper helpers route to these two creators, and valueSet asks a NotNull delegate whether this
 * entity holds a value.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.pojo.POJO
import kotlin.reflect.KProperty1

abstract class DelegateProvider<Type : Entity> : Entity() {

    open fun <Self : Type, Target> doCreateDelegate(initializer: (() -> Target)? = null,
                                                    factory: (() -> Delegate<Self, Target>)? = null
    ): Delegate<Self, Target> = if (this !is POJO && factory != null) factory() else NotNull<Self, Target>(initializer = initializer)

    open fun <Self : Type, Target> doCreateNullableDelegate(factory: (() -> Delegate<Self, Target>)? = null
    ): Delegate<Self, Target> = if (this !is POJO && factory != null) factory() else Nullable(value = null as Target)

    /**
     * The parent that holds the entity in the property; a plain nullable value but where the entity is kept
     * elsewhere.
     */
    open fun <Self : Type, Parent : Entity> doCreateParentDelegate(property: KProperty1<Parent, *>): Delegate<Self, Parent?> =
            doCreateNullableDelegate()

    open fun <Self : Type> doCreateIntWrapper(initializer: (() -> Int)? = null): Delegate<Self, Int> = doCreateDelegate(initializer)
    open fun <Self : Type> doCreateByteWrapper(initializer: (() -> Byte)? = null): Delegate<Self, Byte> = doCreateDelegate(initializer)
    open fun <Self : Type> doCreateBooleanWrapper(initializer: (() -> Boolean)? = null): Delegate<Self, Boolean> = doCreateDelegate(initializer)
    open fun <Self : Type> doCreateLongWrapper(initializer: (() -> Long)? = null): Delegate<Self, Long> = doCreateDelegate(initializer)
    open fun <Self : Type> doCreateStringWrapper(initializer: (() -> String)? = null): Delegate<Self, String> = doCreateDelegate(initializer)
    /**
     * Nullable strings and text both get factory-less nullable holders, so they are Nullable on
     * every entity.
     */
    open fun <Self : Type> doCreateStringWrapperNullable(): Delegate<Self, String> = doCreateNullableDelegate()
    open fun <Self : Type> doCreateTextWrapper(): Delegate<Self, String> = doCreateNullableDelegate()

    /**
     * The cast fails unless the delegate is a NotNull instance.
     */
    fun valueSet(delegate: Any): Boolean = (delegate as NotNull<*, *>).valueSet(this)

}
