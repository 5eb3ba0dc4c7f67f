/*
 * Rewrites the BANNED property of every user so it holds a Boolean. apply walks users page by page
 * through RefactoringUtil.doUnit. Users without the property are skipped; values of another type
 * are converted with Info.toBoolean and stored, or the property is deleted when conversion gives
 * null.
 */
package jetbrains.hub.server.migration

import jetbrains.jetpass.hub2hub.dnq.Info
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.migration.MigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.RefactoringUtil
import kotlinx.dnq.query.drop
import kotlinx.dnq.query.iterator
import kotlinx.dnq.query.size
import kotlinx.dnq.query.take
import mu.KLogging

class FixIncorrectBannedField(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {
    override fun apply() {
        // The block gets an offset and a page size and returns the number of users in that page.
        RefactoringUtil.doUnit("Processed %d user(s)") { skip, take ->
            val users = XdBaseUser.all().drop(skip).take(take)
            for (user in users) {
                val entity = user.entity

                // A null property means the user never had the flag, so nothing is changed.
                val banned = entity.getProperty(Info.BANNED) ?: continue

                if (banned !is Boolean) {
                    val fixedValue = Info.toBoolean(banned)
                    // Logged before the write, including the case where fixedValue is null and the
                    // property is about to be deleted.
                    logger.info { "Fixed banned value for user: ${user.login} (${user.uuid}) from $banned to $fixedValue" }
                    if (fixedValue != null) {
                        entity.setProperty(Info.BANNED, fixedValue)
                    } else {
                        entity.deleteProperty(Info.BANNED)
                    }
                }
            }
            // Size of this page's query, returned as the block's result.
            users.size()
        }
    }

    companion object : KLogging()
}
