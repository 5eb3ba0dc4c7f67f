/*
 * Base for marshallers of single-valued properties. The current form wraps the event, and the
 * compatible form reports the old and new values as lists of at most one string each.
 */
package jetbrains.youtrack.rest.event.marshaller

import jetbrains.charisma.rest.RestUtil
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.rest.event.ChangeFieldVO
import jetbrains.youtrack.rest.event.ChangeVO
import jetbrains.youtrack.rest.event.CompatibleFieldVO
import jetbrains.youtrack.rest.event.PropertyChangeVO

abstract class SimplePropertyEventMarshaller : EventMarshaller {
    override fun marshall(event: Event): ChangeVO = PropertyChangeVO(event)

    /**
     * A null presentation becomes an empty list, so old null and new "Done" give [] and ["Done"].
     * Non-null text has invalid XML characters removed.
     */
    override fun marshallCompat(event: Event): CompatibleFieldVO {
        return ChangeFieldVO(
                event.memberName,
                getOldValuePresentation(event)?.let { listOf(RestUtil.removeInvalidXmlChars(it)) }.orEmpty(),
                getNewValuePresentation(event)?.let { listOf(RestUtil.removeInvalidXmlChars(it)) }.orEmpty()
        )
    }

    open fun getOldValuePresentation(e: Event): String? = e.oldPropertyValue?.toString()

    open fun getNewValuePresentation(e: Event): String? = e.newPropertyValue?.toString()
}
