/*
 * Describes how a user is written and looked up in a filter query, shown as "{user}" in hints.
 * Text is matched against users by resolving it first, then by login and then by visible name.
 * Completion suggestions appear under the "Users" group with a user icon.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

object userQueryFieldValuePattern : ValuePattern<XdBaseUser> {

    override val placeholder: String
        get() = "{user}"

    override val description: String
        get() = "user id, login, or name"

    override fun matcher(value: String): ValueMatcher<XdBaseUser> =
        XdBaseUser.match(value) {
            byResolve()
            byProperty(XdBaseUser::login)
            byProperty(XdBaseUser::visibleName)
        }

    /**
     * Suggestions are built from login alone, even though matching also accepts the visible name.
     */
    override fun suggest(matchedText: String): Iterable<NameOption> =
            XdBaseUser.suggest(matchedText) {
                group = "Users"
                withUserIcon()
                byProperty(XdBaseUser::login)
            }
}
