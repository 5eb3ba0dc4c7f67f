/*
 * Configures a suggest builder over XdBaseUser by calling withUserIcon on it and nothing else.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

internal object UserLoginSuggestConfig : Function1<SuggestBuilder<XdBaseUser>, Unit> {
    override fun invoke(receiver: SuggestBuilder<XdBaseUser>) {
        receiver.withUserIcon()
    }
}
