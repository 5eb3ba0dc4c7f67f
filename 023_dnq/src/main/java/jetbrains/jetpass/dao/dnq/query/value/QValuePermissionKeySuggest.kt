/*
 * Configures the XdPermission suggest builder so match text is split by Tokenizer.LOGIN_TOKENIZER.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.text.processor.Tokenizer

internal val QValuePermissionKeySuggest: SuggestBuilder<XdPermission>.() -> Unit = {
    matchTextTokenizer = Tokenizer.LOGIN_TOKENIZER
}
