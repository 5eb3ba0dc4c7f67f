package jetbrains.youtrack.gaprest.util

import jetbrains.gap.resource.getTypeId
import jetbrains.gap.resource.metadata.DelegateProvider

/** A REST entity of which a request sees only one, so its type names it. */
abstract class SingletonEntity : DelegateProvider<SingletonEntity>() {
    /**
     * Every instance of a class has the same id: that of its type.
     */
    override val id: String get() = getTypeId(javaClass)
}
