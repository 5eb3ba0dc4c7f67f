package jetbrains.jetpass.userManagement.persistence.dnq.event

import kotlinx.dnq.query.XdMutableQuery
import kotlin.reflect.KProperty1

// Opposite side of the event's parent link
internal val XdEventParentProperty: KProperty1<XdPersistentEventBundle, XdMutableQuery<XdEvent>> = XdPersistentEventBundle::events
