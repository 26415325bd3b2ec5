package unnamed;

/** Colour scheme of a WML page. */
public final class Theme2 {
	public int background = 0xFFFFFF;
	public int specialBackground = 0xF0F6FF;
	public int textColor = 0x000000;
	public int linkColor = 0x0000CC;
	public int activeLinkColor = 0xFFFFFF;
	public int activeBackground = 0x3366CC;
	public int activeText = 0xFFFFFF;
	public int highlightBackground = 0x3366CC;
	public int highlightText = 0xFFFFFF;
	public int expandActive = 0xFF6600;
	public int arrowFill = 0x666666;
	public int arrowEdgeTop = 0x999999;
	public int arrowEdgeBottom = 0x333333;
	public int gradientStart = 0xE8F0FF;
	public int gradientEnd = 0xB0C8F0;
	public int imageBackground = 0xEEEEEE;
	public int imageLine = 0x999999;
	public int inputFill = 0xFFFFFF;
	public int inputFocusFill = 0xFFFFE0;
	public int inputFocusOutline = 0x3366CC;
	public int inputFocusText = 0x000000;
	public int inputLightLine = 0xDDDDDD;
	public int inputShadeLine = 0x999999;
	public int inputOutline = 0x666666;
	public int inputText = 0x000000;
	public int popupLine = 0x999999;
	public int popupOutline = 0x333333;
	public int scrollThumb = 0x3366CC;
	public int scrollTrackLine = 0xCCCCCC;
	public int separatorDark = 0x999999;
	public int separatorLight = 0xEEEEEE;
}
