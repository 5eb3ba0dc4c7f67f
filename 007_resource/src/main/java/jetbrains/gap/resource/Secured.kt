/*
 * Declares access checks for resources. Update defaults to access, and property update and delete
 * default to update, so an implementer need only define canAccess. Each assert method throws
 * ForbiddenException when its matching check returns false.
 */
package jetbrains.gap.resource

import javax.ws.rs.ForbiddenException
import kotlin.reflect.KProperty1

interface Secured {

    fun canAccess(): Boolean

    fun canUpdate(): Boolean = canAccess()

    fun canUpdateProperty(property: KProperty1<*, *>): Boolean = canUpdate()

    fun canDelete(): Boolean = canUpdate()

    @Throws(Exception::class)
    fun assertAccess() {
        if (!canAccess()) {
            throw ForbiddenException()
        }
    }

    @Throws(Exception::class)
    fun assertUpdateAccess() {
        if (!canUpdate()) {
            throw ForbiddenException()
        }
    }

    @Throws(Exception::class)
    fun assertUpdateAccess(property: KProperty1<*, *>) {
        if (!canUpdateProperty(property)) {
            throw ForbiddenException()
        }
    }

    @Throws(Exception::class)
    fun assertDeleteAccess() {
        if (!canDelete()) {
            throw ForbiddenException()
        }
    }

}
