/*
 * Filters that pass any value not implementing Secured and otherwise defer to its canAccess. The
 * child filter ignores its parent argument.
 */
package jetbrains.gap.resource

fun <ParentType: Entity> childSecurityFilter(): (ParentType, Any?) -> Boolean {
    return { ignore, value -> value !is Secured || value.canAccess() }
}

@Deprecated(message = "use defaultSecurityFilter instead", replaceWith = ReplaceWith("defaultSecurityFilter"))
val rootSecurityFilter: (Entity) -> Boolean = { value -> value !is Secured || value.canAccess() }

val defaultSecurityFilter: (Entity) -> Boolean = { value -> value !is Secured || value.canAccess() }
