/*
 * Function object that, when invoked, clears the locale of the user resolved at call time.
 */
package jetbrains.jetpass.rest.api

class UserDAOEntitySubresourceRemoveLocale(private val subresource: UserDAOResource.UserDAOEntitySubresource) : () -> Unit {
    override fun invoke() {
        subresource.resource.dao.removeUserLocale(subresource.resolveEntity())
    }

}
