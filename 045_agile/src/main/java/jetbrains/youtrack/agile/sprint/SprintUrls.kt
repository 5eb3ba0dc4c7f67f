package jetbrains.youtrack.agile.sprint

import jetbrains.youtrack.agile.persistence.XdSprint
import webr.framework.url.UrlUtil

/** The address of the sprint's board page: the board's id, then the sprint's. */
fun getAbsoluteSprintUrl(sprint: XdSprint): String = UrlUtil.getBaseUrl() + "/agiles/" + sprint.agile.entityId + "/" + sprint.entityId
