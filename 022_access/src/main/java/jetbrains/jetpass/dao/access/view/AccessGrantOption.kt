/*
 * The closed set of grant suggestions that AccessGranter returns.
 */
package jetbrains.jetpass.dao.access.view

sealed class AccessGrantOption
