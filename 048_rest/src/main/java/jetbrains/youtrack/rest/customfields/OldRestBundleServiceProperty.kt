/*
 * Calls getOldRestBundleService on every read; nothing is cached here.
 */
package jetbrains.youtrack.rest.customfields

val oldRestBundleService: OldRestBundleServiceImpl get() = getOldRestBundleService()
