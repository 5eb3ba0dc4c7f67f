/*
 * Value patterns for searching service providers, each binding a stored property (name, entity ID
 * or assertion consumer URL) to the placeholder and the suggestion group used for it.
 */
package jetbrains.jetpass.saml.impl.query

import jetbrains.jetpass.dao.dnq.query.value.pattern
import jetbrains.jetpass.saml.impl.xd.XdServiceProviderMetadata

val serviceProviderNameQueryFieldValuePattern = XdServiceProviderMetadata::name.pattern(
        placeholder = "{serviceProviderName}",
        group = "Service Provider Names"
)

val serviceProviderEntityIdQueryFieldValuePattern = XdServiceProviderMetadata::samlEntityID.pattern(
        placeholder = "{serviceProviderEntityId}",
        group = "Service Provider Entity IDs"
)

val assertionConsumerUrlQueryFieldValuePattern = XdServiceProviderMetadata::assertionConsumerUrl.pattern(
        placeholder = "{assertionConsumerUrl}",
        group = "Assertion Consumer URLs"
)
