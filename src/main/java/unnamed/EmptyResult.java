package unnamed;

public final class EmptyResult extends DataRecord2 {

}
