package unnamed;

/**
 * Empty final PreferenceBase subclass that adds no members.
 */
public final class RetryTask2 extends PreferenceBase {}
