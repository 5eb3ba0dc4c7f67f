/*
 * Sets an email-contact suggest builder's readability filter to FilterReadableIfCanReadUser(true),
 * which keeps the query only when canReadAll(true) holds.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact

internal object ProfileEmailFilterConfig : Function1<SuggestBuilder<XdEmailContact>, Unit> {
    override fun invoke(receiver: SuggestBuilder<XdEmailContact>) {
        receiver.filterIsReadable = FilterReadableIfCanReadUser(true)
    }
}
