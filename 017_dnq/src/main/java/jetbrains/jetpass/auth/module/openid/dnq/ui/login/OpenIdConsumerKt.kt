/*
 * In-memory association stores and nonce verifier shared by every OpenIdConsumer; 20 is the
 * verifier's maximum nonce age.
 */
package jetbrains.jetpass.auth.module.openid.dnq.ui.login

import org.openid4java.consumer.InMemoryConsumerAssociationStore
import org.openid4java.consumer.InMemoryNonceVerifier

internal val associations = InMemoryConsumerAssociationStore()
internal val nonceVerifier = InMemoryNonceVerifier(20)
internal val privateAssociationStore = InMemoryConsumerAssociationStore()
