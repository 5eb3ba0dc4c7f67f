package jetbrains.jetpass.api.authority.profile

/**
 * A picture at a URL the user gave.
 */
interface URLAvatar : Avatar
