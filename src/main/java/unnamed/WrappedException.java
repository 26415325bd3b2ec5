package unnamed;

/** Carries the text of another exception. */
public final class WrappedException extends Exception {
	WrappedException(final Exception e) {
		super(e.toString());
	}
}
