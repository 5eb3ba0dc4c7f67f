/*
 * Writes user-details fields to a Jackson stream under the keys in UserDetailsFields, in the shape
 * UserDetailsDeserializerBase reads back. The plain string helpers always emit their field, while
 * email, jabber and group names are left out entirely when null. Every helper writes fields, so an
 * object must already be open, for example through obj.
 */
package jetbrains.jetpass.auth.module.dnq.serialization

import com.fasterxml.jackson.core.JsonGenerator

import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.api.authority.profile.JabberContact

fun JsonGenerator.writeAuthModule(authModuleId: String?) {
    writeStringField(UserDetailsFields.AUTH_MODULE_ID, authModuleId)
}

fun JsonGenerator.writeFullName(fullName: String?) {
    writeStringField(UserDetailsFields.FULL_NAME, fullName)
}

fun JsonGenerator.writeEmail(emailContact: EmailContact?) {
    if (emailContact != null) {
        // The nested shape is {"email": {"email": ..., "verified": ...}}, which the deserializer
        // reads with getObject and then getText.
        writeObjectFieldStart(UserDetailsFields.EMAIL)
        writeStringField(UserDetailsFields.EMAIL, emailContact.email)

        // An unknown verified state is omitted rather than written as null.
        if (emailContact.isVerified != null) {
            writeBooleanField(UserDetailsFields.VERIFIED, emailContact.isVerified!!)
        }
        writeEndObject()
    }
}

fun JsonGenerator.writeId(id: String?) {
    writeStringField(UserDetailsFields.ID, id)
}

fun JsonGenerator.writeLogin(login: String?) {
    writeStringField(UserDetailsFields.LOGIN, login)
}

fun JsonGenerator.writeUserId(userId: String?) {
    writeStringField(UserDetailsFields.USER_ID, userId)
}

fun JsonGenerator.writeJabber(jabberContact: JabberContact?) {
    if (jabberContact != null) {
        writeObjectFieldStart(UserDetailsFields.JABBER)
        writeStringField(UserDetailsFields.JABBER, jabberContact.jabber)
        writeEndObject()
    }
}

fun JsonGenerator.writeVCSName(vcsName: String?) {
    writeStringField(UserDetailsFields.VCS_NAME, vcsName)
}

fun JsonGenerator.writeGroupNames(groupNames: Iterable<String>?) {
    if (groupNames != null) {
        writeArrayFieldStart(UserDetailsFields.GROUP_NAMES)
        // Names are written as plain strings in iteration order, and an empty iterable gives [].
        groupNames.forEach { this.writeString(it) }
        writeEndArray()
    }
}

/**
 * Wraps whatever init writes in one JSON object, so init should write fields only.
 */
inline fun JsonGenerator.obj(init: () -> Unit): Unit {
    writeStartObject()
    init()
    writeEndObject()
}
