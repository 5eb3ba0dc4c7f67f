/*
 * Builds a throwaway entity store for tests in a temporary folder. The entity model is scanned
 * from both the main and the test classes. A Spring context holds fakes for the beans entities
 * look up: notifications are recorded in mails, URLs follow fixed local patterns, and the
 * principal manager just runs the given body. Construction points process-wide holders
 * (SpringStoreContainer, SpringUtils) at this store and context, so a second open instance
 * replaces them, and close must run to reset them. transactional runs test code in one store
 * transaction.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.jetpass.auth.module.core.dnq.xd.XdCoreAuthModule
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.PersistentEntityStores
import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.notification.FMService
import jetbrains.jetpass.notification.FMUser
import jetbrains.jetpass.notification.NotificationService
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.service.api.UrlDAO
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.merge.user.UserMergeHandlers
import kotlinx.dnq.XdModel
import kotlinx.dnq.util.initMetaData
import org.springframework.context.support.GenericApplicationContext
import java.io.File
import java.lang.reflect.Proxy
import java.net.URI
import java.nio.file.Files
import java.util.function.Supplier

/** Login details from an outside system, of the tests' own. */
class XdTestExternalUserDetails(entity: jetbrains.exodus.entitystore.Entity) : XdExternalUserDetails(entity) {
    /**
     * Lives in the test classes, which the model scan includes, so tests can attach outside-system
     * login details to users.
     */
    companion object : XdUUIDObjectNaturalEntityType<XdTestExternalUserDetails>("TestExternalUserDetails")
}

/** Mails the program would send. */
class SentMail(val kind: String, val to: String?, val url: String?)

/**
 * The entity store stand-in in a temporary folder with the hub's model, and a Spring context with
 * the beans the entities look up (mail and URLs recorded, not sent), and the test's own [beans].
 */
class HubModelTestStore(beans: GenericApplicationContext.() -> Unit = {}) : AutoCloseable {
    // Deleted with all its content in close, after the persistent store is closed.
    private val dir: File = Files.createTempDirectory("hub-model").toFile()
    val store = TransientEntityStoreImpl().apply { persistentStore = PersistentEntityStores.newInstance(dir) }
    val mails = ArrayList<SentMail>()
    private val context = GenericApplicationContext()
    // Set at the end of init; the CoreAuthModuleHolder bean reads it lazily, so a lookup before
    // that fails because the lateinit property is uninitialised.
    lateinit var coreModule: XdAuthModule
    /** The principal the hub's principal manager answers with (one for all stores: file-level bean look-ups keep the first manager). */
    var principal: AuthorityHolder?
        get() = currentPrincipal
        set(value) { currentPrincipal = value }

    init {
        // One location comes from XdUser, the other from XdTestExternalUserDetails, so both the
        // main entity types and the test's own type join the model.
        XdModel.scanURLs("hub model", arrayOf(XdUser::class.java.protectionDomain.codeSource.location, XdTestExternalUserDetails::class.java.protectionDomain.codeSource.location))
        SpringStoreContainer.init(store)
        val notifications = object : NotificationService {
            override fun verifyEmail(user: FMUser, service: FMService, verificationUrl: String) { mails.add(SentMail("verify", user.email, verificationUrl)) }
            override fun invite(inviter: String, user: FMUser, service: FMService, inviteUrl: String) { mails.add(SentMail("invite", user.email, inviteUrl)) }
            override fun testEmail(email: String, service: FMService) { mails.add(SentMail("test", email, null)) }
            override fun testJabber(jabber: String) {}
            override fun sendEmail(user: FMUser, subject: String, htmlText: String, unsubscribeURL: String?) { mails.add(SentMail(subject, user.email, null)) }
        }
        val urls = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(UrlDAO::class.java)) { _, method, args ->
            when (method.name) {
                "getInviteUri" -> URI("http://localhost/hub/invite/${args[0]}")
                "getVerifyContactURL" -> URI("http://localhost/hub/verify/${args[0]}")
                "getServiceRelativeUserGroupUri" -> "groups/${args[0]}"
                else -> throw UnsupportedOperationException(method.name)
            }
        } as UrlDAO
        // runAs and runAsRoot just run the body, so code under test acts with whatever principal
        // the test has set.
        val principals = object : HubPrincipalManager {
            override val currentPrincipal: AuthorityHolder? get() = principal
            override val useOldLDAPUserIdScheme = false
            override fun <T> runAsRoot(body: () -> T) = body()
            override fun <T> runAs(principal: AuthorityHolder?, body: () -> T) = body()
        }
        context.registerBean("notificationService", NotificationService::class.java, Supplier { notifications })
        context.registerBean(UrlDAO::class.java, Supplier { urls })
        context.registerBean(HubPrincipalManager::class.java, Supplier { principals })
        // With an empty handler list, merging users calls no merge handlers.
        context.registerBean(UserMergeHandlers::class.java, Supplier { UserMergeHandlers(emptyList()) })
        context.registerBean(CoreAuthModuleHolder::class.java, Supplier<CoreAuthModuleHolder> {
            object : CoreAuthModuleHolder {
                override val coreAuthModule get() = coreModule
            }
        })
        // The test's own beans are registered before refresh so they join the same context as the
        // fakes above.
        context.beans()
        context.refresh()
        SpringUtils.setSpringContext(context)
        // Metadata is set up only for entity types whose store container is SpringStoreContainer,
        // which init has just pointed at this store.
        initMetaData(XdModel.hierarchy.filterValues { it.entityType.storeContainer === SpringStoreContainer }, store)
        // The core auth module is fetched in a first transaction; from then on the holder bean can
        // serve it.
        transactional { coreModule = XdCoreAuthModule.instance }
    }

    fun <T> transactional(block: (TransientStoreSession) -> T): T = store.transactional(false, block)

    // Undoes init roughly in reverse: the shared principal and global holders are cleared first so
    // a later store starts clean, then the context and store close and the folder is removed.
    override fun close() {
        principal = null
        SpringUtils.setSpringContext(null)
        SpringStoreContainer.init(null)
        context.close()
        store.persistentStore.close()
        dir.deleteRecursively()
    }

    private companion object {
        /**
         * Volatile, so a principal set on the test thread is seen by code reading it on another
         * thread.
         */
        @Volatile
        var currentPrincipal: AuthorityHolder? = null
    }
}
