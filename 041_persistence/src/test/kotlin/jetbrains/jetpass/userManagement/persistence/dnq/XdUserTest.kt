/*
 * Tests user entities against a fresh test store for each test: login numbering and uniqueness,
 * merging users, invitations with their mailed restore code, and joining groups automatically.
 * setUp opens a new store and tearDown closes it, so no data carries over between tests. Each step
 * runs in its own transaction, so flush-time checks fire at the end of that step and later reads
 * see committed data.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UniqueIndexViolationException
import jetbrains.jetpass.userManagement.persistence.UserAlreadyExistsException
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class XdUserTest {
    private lateinit var hub: HubModelTestStore

    @BeforeEach
    fun setUp() {
        hub = HubModelTestStore()
    }

    @AfterEach
    fun tearDown() {
        hub.close()
    }

    @Test
    fun `a taken login gets a number, and the unique constraint refuses a copy at flush`() {
        // Only the uuid leaves the transaction; later transactions resolve the user again.
        val uuid = hub.transactional { XdUser.new("john").uuid }
        hub.transactional {
            assertTrue(XdUser.isLoginUsed("john", null))
            assertFalse(XdUser.isLoginUsed("john", uuid), "a user's own login is not taken for that user")
            // new numbers a taken login instead of failing: john becomes john1.
            assertEquals("john1", XdUser.new("john").login)
        }
        val error = assertThrows<ConstraintsValidationException> {
            // Setting the login after creation skips that numbering, so the case-insensitive clash
            // with john surfaces only as a constraint error when the transaction flushes.
            hub.transactional { XdUser.new("someone").login = "JOHN" }
        }
        assertTrue(error.causes.any { it is UniqueIndexViolationException }, error.message)
    }

    @Test
    fun `merged users resolve to the user that stays`() {
        val (staying, removed) = hub.transactional {
            val a = XdUser.new("alice")
            val b = XdUser.new("alice2", "Alice Two")
            a.uuid to b.uuid
        }
        hub.transactional {
            val a = XdUser.resolve(staying)!!
            // Merges the second user into the first, giving the name and email the staying user
            // ends up with.
            a.merge(listOf(XdUser.resolve(removed)!!), null, "Alice", "alice@example.com", true, null, null, null)
        }
        hub.transactional {
            val a = XdUser.resolve(staying)!!
            assertEquals(a, XdUser.resolve(removed), "the removed user's id leads to the one that stays")
            assertEquals("Alice", a.visibleName)
            assertTrue(a.isVerifiedEmail("alice@example.com"))
            // Only the staying user remains stored; the removed one is gone.
            assertEquals(listOf("alice"), XdUser.all().toList().map { it.login })
        }
    }

    @Test
    fun `an invite is refused for an email a user has, and sent for a new one`() {
        hub.transactional { XdUser.new("bob").profile.setEmail("bob@example.com", true) }
        assertThrows<UserAlreadyExistsException> {
            // The address is padded with spaces, so the refusal shows that invite trims it before
            // looking for a user with that email.
            hub.transactional { XdUser.invite("  bob@example.com ", null) }
        }
        // The refusal comes before any mail is recorded.
        assertTrue(hub.mails.isEmpty())

        val login = hub.transactional { XdUser.invite("carol@example.com", null).login }
        assertEquals("carol", login)
        val mail = hub.mails.single()
        assertEquals("invite", mail.kind)
        assertEquals("carol@example.com", mail.to)
        hub.transactional {
            // The restore code is the last path segment of the fake invite URL.
            val code = mail.url!!.substringAfterLast('/')
            val details = XdPasswordRestoreToken.findToken(code).restorePassword("secret")
            assertTrue(details.matches("secret"))
            assertNull(details.user.passwordRestoreToken, "the code is used up")
        }
    }

    @Test
    fun `users join the auto-join groups of the module they log in through, and the groups an outside system names`() {
        hub.transactional {
            val group = XdUserGroup.new("Developers")
            hub.coreModule.autoJoinGroups.add(group)
        }
        hub.transactional {
            // Login details of the core module make dave join the module's auto-join group.
            val details = XdLoginUserDetails.new("dave", "password", hub.coreModule)
            XdUser.new("dave").details.add(details)
        }
        val external = hub.transactional { XdUserGroup.new("Outside").uuid }
        hub.transactional {
            // The outside details name the Outside group themselves, and erin joins it through
            // them.
            val details = XdTestExternalUserDetails.new { userGroups.add(XdUserGroup.resolve(external)!!) }
            XdUser.new("erin").details.add(details)
        }
        hub.transactional {
            val developers = XdUserGroup.all().toList().single { it.name == "Developers" }
            val outside = XdUserGroup.resolve(external)!!
            assertEquals(listOf("dave"), developers.users.toList().map { it.login })
            assertEquals(listOf("erin"), outside.users.toList().map { it.login })
        }
    }
}
