package jetbrains.jetpass.rest.api

import jetbrains.jetpass.rest.api.resource.BooleanQueryParam

/**
 * Query flag named keepUsers, read as a boolean.
 */
private val KEEP_USERS = BooleanQueryParam("keepUsers")
