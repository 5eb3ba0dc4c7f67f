package jetbrains.jetpass.userManagement.persistence

import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.notification.FMService
import jetbrains.jetpass.notification.FMUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdFile
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.XdEntity
import java.io.InputStream
import java.util.Base64

/** Refuses the flush with a constraint error that names no entity. */
fun throwUserConstraintValidationException(message: String): Nothing =
    throw UserConstraintValidationException(message)

/** Refuses the flush with a constraint error on the entity. */
fun throwUserConstraintValidationException(entity: XdEntity, message: String): Nothing =
    throw UserConstraintValidationException(message, entity.entity)

/** The file's content as a data URI. */
fun toDataURI(file: XdFile): String = dataURI(file.mimeType, file.content)

/** The stream's content as a data URI of the type; null for no stream. */
fun toDataURI(stream: InputStream?, mimeType: String): String? = stream?.use { dataURI(mimeType, it.readBytes()) }

/** The user as the templates see it, with the address the mail goes to. */
fun XdUser.asFMUser(email: String?): FMUser = FMUser(login, displayName, email, uuid)

/**
 * The service as the templates see it: its name, home URL and id.
 */
fun XdService.asFMService(): FMService = FMService(name, homeUrl, uuid)

/** An invite or a registration for an email that a user already has. */
class UserAlreadyExistsException(val email: String) : DataAccessException(CODE, "User with email $email already exists") {
    companion object {
        /**
         * The error code callers see when the email is taken.
         */
        const val CODE = "user-already-exists"
    }
}

/**
 * For example, type "image/png" and the bytes 1, 2, 3 give "data:image/png;base64,AQID".
 */
private fun dataURI(mimeType: String, content: ByteArray) = "data:$mimeType;base64," + Base64.getEncoder().encodeToString(content)
