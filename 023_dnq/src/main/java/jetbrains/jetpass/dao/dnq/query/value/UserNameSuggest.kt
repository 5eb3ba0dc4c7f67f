/*
 * Suggestion setup for users that applies withUserIcon to the builder.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

internal val userNameSuggest: SuggestBuilder<XdBaseUser>.() -> Unit = { withUserIcon() }
