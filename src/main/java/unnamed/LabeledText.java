/*
 * Preference with a title, initially empty, and a value, initially null.
 */
package unnamed;

public final class LabeledText extends PreferenceBase {
    public String title3;
    public String value;

    public LabeledText() {
        this.title3 = "";
    }
}
