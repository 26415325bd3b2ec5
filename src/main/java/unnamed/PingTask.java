package unnamed;

/**
 * Empty final PreferenceBase subclass that adds no members.
 */
public final class PingTask extends PreferenceBase {}
