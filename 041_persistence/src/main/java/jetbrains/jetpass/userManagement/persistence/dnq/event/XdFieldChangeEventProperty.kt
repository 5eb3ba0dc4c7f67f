package jetbrains.jetpass.userManagement.persistence.dnq.event

import kotlinx.dnq.query.XdMutableQuery
import kotlin.reflect.KProperty1

// Opposite side of the field change's event link
internal val XdFieldChangeEventProperty: KProperty1<XdEvent, XdMutableQuery<XdFieldChange>> = XdEvent::changes
