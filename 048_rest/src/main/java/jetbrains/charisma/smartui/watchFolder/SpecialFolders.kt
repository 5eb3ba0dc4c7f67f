package jetbrains.charisma.smartui.watchFolder

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssueFolder
import kotlinx.dnq.toXd

object SpecialFolders {
    /** The folder's id as searches and pages name it: its type and its name. */
    @JvmStatic
    fun getFqFolderId(folder: Entity): String {
        val xd = folder.toXd<XdIssueFolder>()
        return folder.type.toLowerCase() + ":" + xd.folderName
    }
}
