/*
 * Reference to a project's team property, used to map projects to teams.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdProject

internal val projectTeamRef = XdProject::team
