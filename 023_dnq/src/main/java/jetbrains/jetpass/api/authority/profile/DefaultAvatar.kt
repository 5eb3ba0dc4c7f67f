package jetbrains.jetpass.api.authority.profile

/**
 * The picture the hub draws for a user who has none.
 */
interface DefaultAvatar : Avatar
