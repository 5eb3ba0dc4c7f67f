/*
 * Helpers for the group admin resource: find a group by name or answer 404, and build the group's
 * REST URL.
 */
package jetbrains.youtrack.rest.group

import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.rest.RestEntities
import webr.framework.url.UrlUtil

/** The group of this name; an unknown name answers 404. */
fun getGroupByName(name: String): XdUserGroup =
        XdUserGroup.find(name) ?: throw RESTNotFoundException(RestEntities.GROUP, name)

/**
 * Yields the path admin/group/<name> under the REST root.
 */
fun getUserGroupUrl(name: String): UrlUtil.Url = UrlUtil.getRestPathUri("admin", "group").addPathElements(name)
