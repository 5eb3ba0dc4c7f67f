package jetbrains.youtrack.agile.settings

import javax.ws.rs.BadRequestException

import jetbrains.youtrack.agile.Localization

fun Agile.hasArchivedProjects(): Boolean {
  return projects.any { p -> p.archived }
}

/**
 * Rejects the whole board on the first archived project found; a null project name is reported as
 * an empty string.
 */
fun Agile.checkProjects(){
  projects.forEach {
    if(it.archived)
      throw BadRequestException(Localization.cantHaveArchivedProject(it.name ?: ""))
  }
}
