/*
 * Wraps one parameter name string and holds no other state.
 */
package jetbrains.jetpass.rest.api.resource

class BooleanQueryParam(val name: String)
