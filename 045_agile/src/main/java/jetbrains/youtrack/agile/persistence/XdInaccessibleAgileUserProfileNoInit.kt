package jetbrains.youtrack.agile.persistence

/**
 * A no-op initializer that leaves a new XdInaccessibleAgileUserProfile exactly as the store
 * created it.
 */
internal object XdInaccessibleAgileUserProfileNoInit : (XdInaccessibleAgileUserProfile) -> Unit {

	override fun invoke(p1: XdInaccessibleAgileUserProfile) {}
}
