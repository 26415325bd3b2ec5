package unnamed;

/**
 * WML tag / attribute name lookup table.
 *
 * Contains the known WML tag and attribute names.  Maps a tag/attribute
 * string to its integer token ID using a simple hash function.
 */
final class WmlTokenLookup {

	/** Hash weight table — maps a character byte to a contribution value. */
	private static final short[] weights = {
	264, 264, 264, 264, 264, 264, 264, 264,
	264, 264, 264, 264, 264, 264, 264, 264,
	264, 264, 264, 264, 264, 264, 264, 264,
	264, 264, 264, 264, 264, 264, 264, 264,
	264, 264, 264, 264, 264, 264, 264, 264,
	264, 264, 264, 264, 264, 264, 264, 264,
	264, 264, 264, 264, 264, 264, 264, 264,
	264, 264,   5, 264, 264, 264, 264, 264,
	264, 264, 264, 264, 264, 264, 264, 264,
	264, 264, 264, 264, 264, 264, 264, 264,
	264, 264, 264, 264, 264, 264, 264, 264,
	264, 264, 264, 264, 264, 264, 264, 264,
	264,   5,  60,  30,   0,   0,   0, 125,
	 80,  50, 264,  20,   0,   5,  50,   0,
	 65, 264,  70,  15,   5,  90,  57,   0,
	  0,  15, 264, 264, 264, 264, 264, 264,
	264, 264, 264, 264, 264, 264, 264, 264,
	264, 264, 264, 264, 264, 264, 264, 264,
	264, 264, 264, 264, 264, 264, 264, 264,
	264, 264, 264, 264, 264, 264, 264, 264,
	264, 264, 264, 264, 264, 264, 264, 264,
	264, 264, 264, 264, 264, 264, 264, 264,
	264, 264, 264, 264, 264, 264, 264, 264,
	264, 264, 264, 264, 264, 264, 264, 264,
	264, 264, 264, 264, 264, 264, 264, 264,
	264, 264, 264, 264, 264, 264, 264, 264,
	264, 264, 264, 264, 264, 264, 264, 264,
	264, 264, 264, 264, 264, 264, 264, 264,
	264, 264, 264, 264, 264, 264, 264, 264,
	264, 264, 264, 264, 264, 264, 264, 264,
	264, 264, 264, 264, 264, 264, 264, 264,
	264, 264, 264, 264, 264, 264, 264, 264
};
	/** Flat array of all WML tag / attribute name strings. */
	private static final String[] tokenNames = {
	"", "", "do", "", "", "level", "", "td", "wml", "mode", "label", "a", "em", "alt", "", "table",
	"format", "defaultvalue", "", "meta", "", "mtttel", "mttmore", "", "type", "small", "select", "mtttext",
	"", "", "", "", "", "", "", "", "mttmms", "emptyok", "cmd", "card", "", "", "mttmark", "localsrc", "",
	"", "mttsms", "content", "mttclose", "", "", "scheme", "id", "", "accept-charset", "", "access", "", "",
	"name", "title", "domain", "mttcopy", "fieldset", "", "class", "defaultopen", "", "tabindex", "size",
	"", "", "", "mttinput", "", "", "", "ordered", "template", "postfield", "", "", "", "vspace", "head",
	"", "mttapp", "", "", "", "", "method", "", "", "", "newcontent", "sendreferer", "", "", "maxlength",
	"forua", "i", "", "", "", "", "hspace", "", "multiple", "", "iname", "", "mttmenu", "ivalue",
	"onenterforward", "onenterbackward", "", "", "src", "onevent", "", "b", "", "optional", "", "",
	"onpick", "go", "", "", "timer", "p", "vtype", "", "", "", "midendcolor", "display", "app", "", "width",
	"", "columns", "xml:lang", "", "mttbr", "", "tr", "setvar", "", "", "strong", "", "", "href", "hrefl",
	"hrefro", "value", "endcolor", "", "", "", "", "", "", "", "mttprefetch", "", "", "", "", "option", "",
	"focusendcolor", "", "focusbegincolor", "focusmidendcolor", "ontimer", "focusmidbegincolor", "", "",
	"u", "", "img", "noop", "align", "hrefrc", "", "", "", "begincolor", "", "", "", "", "", "", "",
	"midbegincolor", "", "input", "", "br", "", "", "", "", "", "", "", "", "anchor", "", "", "", "",
	"height", "http-equiv", "", "", "", "", "", "", "", "", "", "refresh", "", "", "", "", "", "", "path",
	"", "", "", "big", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "prev", "", "", "", "", "",
	"", "", "", "", "optgroup"
	};

	/**
	 * Compute an integer hash index from a WML tag/attribute name string.
	 * The hash combines the string length, the character at index 3 (names
	 * longer than 3), index 1 (names longer than 1), index 0 and the last
	 * character using the weight table ({@link #weights}).
	 * Returns the matching index if the string is found at that slot, or -1.
	 *
	 * @param s tag or attribute name (case-sensitive, lowercase)
	 * @return hash index into {@link #tokenNames}, or -1 if not found
	 */
	final static int lookupIndex(String s)
	{
		// Names of length 0 reach the default branch and throw on charAt(3). Any character code of
		// 256 or more throws on the weights index.
		int len;
		switch (len = s.length()) {
			case 1:
				break;
			default:
				// Names of 4 or more characters add the weight of index 3, then fall through to
				// add index 1. Names of length 1 skip both.
				len = len + weights[s.charAt(3)];
				// fall through
			case 2:
			case 3:
				len = len + weights[s.charAt(1)];
				break;
		}
		// For a 2-character name, index 1 is also the last character, so its weight counts twice:
		// "td" gives 2 + w['d'] + w['t'] + w['d'].
		len = len + weights[s.charAt(0)];
		len = len + weights[s.charAt(s.length() - 1)];
		int i = len;
		// The range test stops out-of-table indexes, which is what the large weights produce for
		// characters that appear in no name. The equals check is needed because different names
		// can share a sum. Empty slots never match a non-empty name.
		if ((i < 0) || (i > 263) || ! tokenNames[i].equals(s)) {
			i = -1;
		}
		return i;
	}
}
