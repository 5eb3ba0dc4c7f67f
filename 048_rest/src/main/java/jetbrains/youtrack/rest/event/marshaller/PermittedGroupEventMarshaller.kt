/*
 * Marshals changes to the set of permitted users and groups into REST change objects. The current
 * form wraps the whole event. The compatible form lists removed and added members as display text
 * under the event's member name.
 */
package jetbrains.youtrack.rest.event.marshaller

import jetbrains.charisma.rest.RestUtil
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.rest.event.ChangeFieldVO
import jetbrains.youtrack.rest.event.ChangeVO
import jetbrains.youtrack.rest.event.CompatibleFieldVO
import jetbrains.youtrack.rest.event.PermittedGroupChangeVO
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class PermittedGroupEventMarshaller : EventMarshaller {
    @Autowired
    private lateinit var permittedGroupCategory: EventCategory

    override fun getCategory(): EventCategory = permittedGroupCategory

    override fun marshall(event: Event): ChangeVO = PermittedGroupChangeVO(event)

    override fun marshallCompat(event: Event): CompatibleFieldVO = ChangeFieldVO(
            event.memberName,
            event.removedLinks.map { getEntityPresentation(it) },
            event.addedLinks.map { getEntityPresentation(it) }
    )

    /**
     * Users show their full name. Any other entity is cast to XdUserGroup and shows its name, so
     * an entity of a third type fails with ClassCastException. The text always has invalid XML
     * characters removed.
     */
    private fun getEntityPresentation(entity: Entity): String {
        val xdEntity = entity.toXd<XdEntity>()
        return RestUtil.removeInvalidXmlChars(if (xdEntity is XdUser) xdEntity.fullName else (xdEntity as XdUserGroup).name)
    }
}
