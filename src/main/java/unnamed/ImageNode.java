package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageNode extends TreeNode {
	public String altText;
	public String alternative;
	public Image image;
	public Image scaled;
	public int drawWidth;
	public int drawHeight;
	public boolean failed;
}
