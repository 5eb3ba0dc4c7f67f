package jetbrains.youtrack.rest.role

import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.rest.RestEntities

/** The role of this name; an unknown name answers 404. */
fun getRoleByName(name: String): XdRole = XdRole.findByName(name) ?: throw RESTNotFoundException(RestEntities.ROLE, name)
