package unnamed;

public interface ResultListener {
}
