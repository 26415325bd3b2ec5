package unnamed;

/** Callbacks of the WML page engine (MessageQueue) to the screen that hosts it. */
public interface ProgressListener {
	void onScroll(int position, int total);

	void invalidate();

	void showTextInput(int type, String label, String message, boolean masked, String domainHint, int maxLength, String tag);

	void onBrowserEvent(int id, int event);

	void onExternalLink(int id, HttpRequest request, HttpRequest response);

	void onPageAction(short position, String action, String parameters);

	void onCommand(int command, String url, String data);

	void onResponse(int id, HttpRequest response);
}
