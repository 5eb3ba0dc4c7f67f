package jetbrains.youtrack.gaprest.exception

import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.api.l10n.localizer
import kotlin.reflect.KProperty1

/** A request refused as bad, with the message of the key in the request's locale. */
class LocalizedBadRequestException(key: String, vararg parameters: Any?) : BadRequestException(localizer.localizedMsg(key, *parameters))

/** A request refused as not allowed, with the message of the key in the request's locale. */
class LocalizedForbiddenException(key: String, vararg parameters: Any?) : ForbiddenException(localizer.localizedMsg(key, *parameters))

/** Refuses the request unless the entity it gives has a value for the property. */
fun <T : Entity> require(entity: T, property: KProperty1<T, *>) {
    /**
     * A property left out of the request and one given as null are both refused with 400 Bad
     * Request. This message is not looked up by key.
     */
    if (!entity.provides(property) || property.get(entity) == null) {
        throw BadRequestException("${property.name} is required")
    }
}
