package unnamed;

import javax.microedition.lcdui.Image;

public final class InputNode extends TreeNode {
	public String name;
	public String value;
	public String text;
	public String format;
	public String inputType;
	public String hint;
	public String imagePath;
	public Image image;
	public long columns;
	public long maxLength;
	public boolean showCursor;
}
