package jetbrains.jetpass.api.feature;

/**
 * A feature switched on or off for the whole server.
 */
public interface SystemFeature extends HubFeature {
}
