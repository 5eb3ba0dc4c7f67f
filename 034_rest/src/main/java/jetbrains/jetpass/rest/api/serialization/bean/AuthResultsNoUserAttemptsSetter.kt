/*
 * Assigns a nullable Iterable with nullable AuthAttemptJSON elements to the noUserAttempts
 * property of an AuthResultsJSON, checking neither.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.AuthAttemptJSON
import jetbrains.jetpass.rest.dto.AuthResultsJSON

internal object AuthResultsNoUserAttemptsSetter : Function2<AuthResultsJSON, Iterable<@JvmWildcard AuthAttemptJSON?>?, Unit> {
  override fun invoke(p1: AuthResultsJSON, p2: Iterable<AuthAttemptJSON?>?) {
    p1.noUserAttempts = p2
  }
}
