/*
 * Creates a user with an email, a Skype account and an audit event, then erases the user's
 * personal data with hashing. In a later transaction it checks that the user is anonymised and the
 * contacts are gone. It also checks that the event's login change no longer holds either login,
 * while the non-personal "banned" change keeps its value.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.dao.dnq.api.event.JetPassEventListener
import jetbrains.jetpass.userManagement.persistence.dnq.HubModelTestStore
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEventType
import jetbrains.jetpass.userManagement.persistence.event.change.DataSet
import jetbrains.jetpass.userManagement.persistence.event.change.EventData
import jetbrains.jetpass.userManagement.persistence.event.change.PropertyChangeData
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.first
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.function.Supplier

class PersonalDataEraseTest {
    @Test
    fun `erasing a user's personal data anonymises the user, drops the contacts and accounts and rewrites the user's audit`() {
        // The event listener is registered as a bean before the store is used; use closes the
        // store after the test.
        HubModelTestStore { registerBean(JetPassEventListener::class.java, Supplier { JetPassEventListener() }) }.use { hub ->
            val login = XdBaseUser::login.getDBName(XdBaseUser::class.entityType)
            // Only the uuid leaves the transaction; each later transaction resolves the user anew.
            val uuid = hub.transactional {
                val user = XdUser.new("alice", "Alice Smith")
                user.profile.setEmail("alice@example.com", true)
                user.profile.skypeAccount = "alice.skype"
                // One update event with two changes: the login, which is personal, and a banned
                // flag, which is not.
                DataSet(DateTime.now(), null).apply {
                    addEvent(EventData(XdEventType.UPDATE, user, listOf(
                        PropertyChangeData(login, null, "alice.smith", "alice", false),
                        PropertyChangeData("banned", null, false, true, false))))
                }.save()
                user.uuid
            }
            // The erasure runs in its own transaction, so the checks below read its committed
            // result.
            hub.transactional { XdUser.resolve(uuid)!!.erasePersonalData(it, useHash = true) }
            hub.transactional {
                val user = XdUser.resolve(uuid)!!
                assertTrue(user.login.startsWith("anon-"), user.login)
                assertEquals("Anonymous", user.visibleName)
                assertNotNull(user.eraseTimestamp)
                assertTrue(XdEmailContact.query(XdEmailContact::email eq "alice@example.com").isEmpty())
                assertEquals(null, user.profile.skypeAccount)
                // getValue throws for a missing field, so the test also fails if erasure drops
                // either change instead of rewriting it.
                val changes = XdEvent.query(XdEvent::targetId eq uuid).first().apiChanges.associateBy { it.fieldName }
                val loginChange = changes.getValue(login) as PropertyChangeData
                // Passes only if the old value is neither former login and the new value is not
                // "alice"; the message prints the change.
                assertTrue(loginChange.oldValue !in setOf("alice.smith", "alice") && loginChange.newValue != "alice", "$loginChange")
                assertEquals(true, (changes.getValue("banned") as PropertyChangeData).newValue, "a field without personal data stays")
            }
        }
    }
}
