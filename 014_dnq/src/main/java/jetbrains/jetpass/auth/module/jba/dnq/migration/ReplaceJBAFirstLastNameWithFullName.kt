/*
 * Migration that folds the stored firstName and lastName of JetBrains Account user details into
 * fullName and then clears both names. It selects only users with at least one name set. It reads
 * and writes both values by property name through PrimitiveAssociationSemantics in the private
 * extension properties at the bottom.
 */
package jetbrains.jetpass.auth.module.jba.dnq.migration

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics

import jetbrains.exodus.query.PropertyEqual
import jetbrains.jetpass.auth.module.jba.dnq.xd.XdJBAUserDetails
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl

import kotlin.sequences.asIterable

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.not
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query

class ReplaceJBAFirstLastNameWithFullName : PluggedMigrationImpl() {
  override fun apply() {
    // users that still have a first or a last name stored
    val users: () -> Iterable<XdJBAUserDetails> = {
      XdJBAUserDetails.query(
          PropertyEqual("firstName", null).not() or PropertyEqual("lastName", null).not()
      ).asSequence().asIterable()
    }
    // Example: "Ann" and "Lee" give "Ann Lee", and only "Ann" gives "Ann". fullName is written
    // only when a name exists. Both names are cleared either way, so a later query finds no such
    // user.
    val mergeUser: (XdJBAUserDetails) -> Unit = {
      val firstNameValue: String? = it.firstName
      val lastNameValue: String? = it.lastName
      when {
        firstNameValue != null && lastNameValue != null -> it.fullName = "$firstNameValue $lastNameValue"
        firstNameValue != null -> it.fullName = firstNameValue
        lastNameValue != null -> it.fullName = lastNameValue
      }
      it.firstName = null
      it.lastName = null
    }
    // The query result is copied first, then each user is changed.
    users().toList().forEach(mergeUser)
  }
}

// raw access to the removed "firstName" and "lastName" properties
private var XdJBAUserDetails.firstName: String?
  get() = PrimitiveAssociationSemantics.get(entity, "firstName", String::class.java, null) as String?
  set(value) = PrimitiveAssociationSemantics.set(entity, "firstName", value, String::class.java)

/**
 * Like firstName, reads with a null default, so a missing value comes back as null.
 */
private var XdJBAUserDetails.lastName: String?
  get() = PrimitiveAssociationSemantics.get(entity, "lastName", String::class.java, null) as String?
  set(value) = PrimitiveAssociationSemantics.set(entity, "lastName", value, String::class.java)
