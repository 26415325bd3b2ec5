package unnamed;

public interface ScreenListener {
}
