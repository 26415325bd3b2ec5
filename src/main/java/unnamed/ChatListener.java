package unnamed;

public interface ChatListener extends Callback {
}
