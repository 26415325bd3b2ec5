package unnamed;

public final class TextPayload extends PreferenceBase {
	public String title2 = "";

	public String body;
}
