/*
 * Anonymizes a user and scrubs personal data from the stored event history. erasePersonalData
 * first captures the user's and details' ids, then overwrites or deletes the user's own data and
 * flushes so the listener's change events are saved. It then rewrites every event and owner
 * descriptor tied to those ids through an Eraser tree and one shared erase-value function. That
 * function is either a salted SHA-256 hash or a random string, cached by lower-cased input so
 * equal values map to the same replacement within one erase. The user and detail Eraser trees are
 * built lazily, once.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdURLAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEvent
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEventOwnerDescriptor
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import jetbrains.jetpass.userManagement.persistence.dnq.XdSshPublicKey
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdVCSUserName
import kotlinx.dnq.XdEntity
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.jetpass.dao.dnq.api.event.JetPassEventListener
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.event.change.FieldChangeData
import jetbrains.jetpass.userManagement.persistence.event.change.LinkChangeData
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdSetProp
import org.apache.commons.codec.binary.Base64
import org.apache.commons.lang.RandomStringUtils
import org.apache.commons.lang.SerializationUtils
import org.joda.time.DateTime

// Properties and links of user details that hold personal data and get wiped on erase
internal fun createDetailEraser(): Eraser =
    // Typed entries name properties by reference; quoted entries name them by string, and nested
    // blocks apply their entries to the linked entity.
    eraser<XdBaseUserDetails> {
        -XdBaseUserDetails::cn
        -XdBaseUserDetails::firstname
        (XdBaseUserDetails::email) {
            -XdEmailContact::email
        }
        "jabber".invoke<XdJabberContact> {
            -XdJabberContact::jabber
        }
        "urlAvatar".invoke<XdURLAvatar> {
            -XdURLAvatar::url
            -"pictureUrl"
            -"avatarUrl"
        }
        -"thumbprint"
        -"commonName"
        -"login"
        -"fullName"
        -"identifier"
        -"password"
        -"userId"
        -"vcsName"
        -"email"
    }

val contactUser = XdContact::user

/**
 * Lazily yields the events whose targetId equals the given uuid; flatMapped over all of the user's
 * ids.
 */
val eventTargetQuery: (String) -> Sequence<XdEvent> = { userUUID: String ->
    XdEvent.query(XdEvent::targetId eq userUUID).asSequence()
}

/**
 * Lazily yields the owner descriptors whose uuid equals the given uuid.
 */
val eventOwnerDescriptorQuery: (String) -> Sequence<XdEventOwnerDescriptor> = { userUUID: String ->
    XdEventOwnerDescriptor.query(XdEventOwnerDescriptor::uuid eq userUUID).asSequence()
}

/**
 * Each entry is keyed by the database property name that getDBName resolves, not by the Kotlin
 * property name.
 */
internal fun createUserEraser(): Eraser =
    eraser<XdUser> {
        // The user's login and visible name are properties of the XdBaseUser entity type, so their
        // names are resolved against it, while the nested links below are resolved against XdUser.
        erasedValues.add(XdBaseUser::login.getDBName(XdBaseUser::class.entityType))
        erasedValues.add(XdBaseUser::visibleName.getDBName(XdBaseUser::class.entityType))

        // The profile link gets its own eraser, keyed by the link's database name, listing the
        // account properties to wipe on the linked XdProfile.
        nestedErasers[XdUser::profile.getDBName(XdUser::class.entityType)] = eraser<XdProfile> {
            erasedValues.add(XdProfile::icqAccount.getDBName(XdProfile::class.entityType))
            erasedValues.add(XdProfile::skypeAccount.getDBName(XdProfile::class.entityType))
            erasedValues.add(XdProfile::linkedInAccount.getDBName(XdProfile::class.entityType))
        }

        nestedErasers[XdUser::sshPublicKeys.getDBName(XdUser::class.entityType)] = eraser<XdSshPublicKey> {
            erasedValues.add(XdSshPublicKey::comment.getDBName(XdSshPublicKey::class.entityType))
            erasedValues.add(XdSshPublicKey::fingerPrint.getDBName(XdSshPublicKey::class.entityType))
            erasedValues.add(XdSshPublicKey::data.getDBName(XdSshPublicKey::class.entityType))
        }

        nestedErasers[XdUser::vcsUserNames.getDBName(XdUser::class.entityType)] = eraser<XdVCSUserName> {
            erasedValues.add(XdVCSUserName::name.getDBName(XdVCSUserName::class.entityType))
        }

        // The consent link is registered with an eraser that lists no properties of its own.
        nestedErasers[XdUser::endUserAgreementConsent.getDBName(XdUser::class.entityType)] = eraser<XdEntity> { }
    }

fun XdUser.erasePersonalData(txn: TransientStoreSession, useHash: Boolean) {
    // save uuids before erase
    val userIds = (sequenceOf(this.uuid) + this.history.asSequence().map(UserIdMapper)).toList()
    // Detail ids must be read now, because the details are deleted further down.
    val detailIds = this.details.asSequence().flatMap(UserDetailIds).toList()

    val eraseTimestamp = DateTime.now()
    // The hash salt is the erase time in millis, so one run hashes consistently while separate
    // erasures of the same value differ.
    val eraseValue: (Comparable<*>) -> Comparable<*> = if (useHash) {
        getHashEraseValue(eraseTimestamp.millis.toString())
    } else {
        getRandomEraseValue()
    }

    // Both erase functions return at least 8 characters, so the login becomes "anon-" plus exactly
    // 8 characters, e.g. "anon-k3Xq9Zab".
    this.login = "anon-" + eraseValue(this.login).toString().take(8)
    this.visibleName = "Anonymous"
    // toList copies the linked details before deleting, so deletion does not run while iterating
    // the live link.
    details.toList().forEach { it.delete() }
    XdContact.query(XdContact::user eq this).toList().forEach { it.delete() }
    sshPublicKeys.clear()
    vcsUserNames.clear()
    profile.email?.delete()
    profile.jabber?.delete()
    profile.avatar?.delete()
    profile.skypeAccount = null
    profile.icqAccount = null
    profile.linkedInAccount = null

    this.endUserAgreementConsent?.address = null
    // we don't clean up password
    textIndex = setOf()

    // Flush the entity changes, have the listener save its pending change events, then flush
    // again, so those events are in the store before the event queries below run.
    txn.flush()
    eventListener.forceChangesSave()
    txn.flush()
    // ids of details unlinked from the user, taken from the user's link change events
    val detailsFieldName = XdUser::details.getDBName(XdUser::class.entityType)
    // This sequence is lazy: the queries run only when it is consumed at the detail loop, after
    // the user's target events are rewritten.
    val removedDetailsIds = userIds.asSequence()
        .flatMap(RemovedDetailsEventsQuery)
        .flatMap { event ->
            event.apiChanges.asSequence().filterIsInstance<LinkChangeData>()
                .filter { it.fieldName == detailsFieldName }
                .flatMap(LinkChangeRemovedIds)
        }

    for (event in userIds.asSequence().flatMap(eventTargetQuery)) {
        event.erasePersonalData(userEraser, eraseValue)
    }

    for (descriptor in userIds.asSequence().flatMap(eventOwnerDescriptorQuery)) {
        descriptor.eraseAuthorData(eraseValue)
    }

    // distinct stops a detail id that is both still linked and recorded as removed from having its
    // events rewritten twice.
    for (event in (detailIds.asSequence() + removedDetailsIds).distinct().flatMap(DetailUuidEventsQuery)) {
        event.erasePersonalData(detailEraser, eraseValue)
    }

    // The timestamp is set only after all events are rewritten, then committed by the final flush.
    this.eraseTimestamp = eraseTimestamp
    txn.flush()
}

/**
 * A null presentation is left as is; otherwise it is replaced by its erase value.
 */
private fun XdEventOwnerDescriptor.eraseAuthorData(eraseValue: (Comparable<*>) -> Comparable<*>) {
    this.presentation?.let {
        this.presentation = eraseValue(it).toString()
    }
}

/**
 * apiChanges is read before data is overwritten; the erased set is stored back through Java
 * serialization, and the changes link is cleared.
 */
private fun XdEvent.erasePersonalData(eraser: Eraser, eraseValue: (Comparable<*>) -> Comparable<*>) {
    val oldChanges = this.apiChanges
    val newChanges = oldChanges.erasePersonalData(eraser, eraseValue)
    this.eraseTimestamp = DateTime.now()

    val bytes = SerializationUtils.serialize(newChanges)
    this.data = ByteArrayInputStream(bytes)
    this.changes.clear()

    this.presentation?.let {
        this.presentation = eraseValue(it).toString()
    }
}

/**
 * Collecting into a HashSet merges changes that become equal once their values are erased.
 */
private fun Iterable<FieldChangeData>.erasePersonalData(
        eraser: Eraser,
        eraseValue: (Comparable<*>) -> Comparable<*>
): HashSet<FieldChangeData> =
        this.map { eraser.erase(it, eraseValue) }.toHashSet()


/**
 * A 32-byte SHA-256 digest gives 43 URL-safe Base64 characters, cut to 32; input is lower-cased
 * before hashing and caching, so "Alice" and "alice" yield the same value.
 */
private fun getHashEraseValue(salt: String): (Comparable<*>) -> Comparable<*> {
    val digest = MessageDigest.getInstance("SHA-256")
    val cache = HashMap<String, String>()

    return { value ->
        cache.getOrPut(value.toString().toLowerCase()) {
            digest.digest("${value.toString().toLowerCase()}$salt".toByteArray())
                    .let { Base64.encodeBase64URLSafeString(it) }
                    .take(32)
        }
    }
}

/**
 * Each distinct lower-cased value gets one random 8-character alphanumeric string, reused for
 * every later occurrence in this run.
 */
private fun getRandomEraseValue(): (Comparable<*>) -> Comparable<*> {
    val cache = HashMap<String, String>()

    return { value ->
        cache.getOrPut(value.toString().toLowerCase()) {
            RandomStringUtils.randomAlphanumeric(8)
        }
    }
}

/**
 * A null init yields an eraser built from an empty builder.
 */
internal fun <XD: XdEntity> eraser(init: (EraserBuilder<XD>.() -> Unit)?): Eraser =
    EraserBuilder<XD>()
        .apply { init?.invoke(this) }
        .let { Eraser(it.erasedValues, it.nestedErasers) }

/**
 * The listener bean is looked up through SpringUtils; forceChangesSave is called on it during
 * erase.
 */
private val eventListener by SpringUtils.bean<JetPassEventListener>()

/**
 * Backed by the raw "$text_index$" set property; assigning an empty set clears the user's text
 * index.
 */
private var XdBaseUser.textIndex by xdSetProp<XdBaseUser, String>("\$text_index\$")

/**
 * Built on first use and then shared by every erase call.
 */
private val userEraser: Eraser by lazy { createUserEraser() }
private val detailEraser: Eraser by lazy { createDetailEraser() }
