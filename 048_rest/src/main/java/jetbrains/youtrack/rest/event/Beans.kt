/*
 * Fetches the eventMarshaller bean from ServiceLocator as an EventMarshallerDispatch.
 */
package jetbrains.youtrack.rest.event

import jetbrains.springframework.configuration.runtime.ServiceLocator

fun getEventMarshaller(): EventMarshallerDispatch = ServiceLocator.getBean("eventMarshaller") as EventMarshallerDispatch
