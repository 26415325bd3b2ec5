package unnamed;

/**
 * Empty final DataRecord2 subclass that adds no fields or behaviour.
 */
public final class DefaultRsp extends DataRecord2 {}
