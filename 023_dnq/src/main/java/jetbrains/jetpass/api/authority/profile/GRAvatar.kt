package jetbrains.jetpass.api.authority.profile

/**
 * A picture taken from the Gravatar service by the user's email.
 */
interface GRAvatar : Avatar
