/*
 * Draws 16-pixel icon cells cut from horizontal sprite strips loaded through ImageCache, where the
 * source x offset picks the icon. Every draw goes through DrawUtil.drawImageAligned with a source
 * x, source y 0, a cell size and an anchor. drawHeadIcon draws a face frame for non-negative faces
 * and hands negative ones to drawSpaceIcon. The remaining public helpers either forward to these
 * or draw file, state, tab and level cells the same way.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏图标绘制 -- 绘制各类头像、等级、文件图标
 * 包含等级、在线状态、腾讯空间、文件类型/状态图标绘制
 */
public final class GameIcons {

	/**
	 * Copy of /HeadOnLine.png that has passed through DrawUtil.grayscalePlte, built once by
	 * drawHeadIcon; statuses 10 and 30 use ImageCache's own copy instead.
	 */
	private static Image headOnLineImage = null;

	private GameIcons() {
	}

	/**
	 * 绘制会员等级图标
	 */
	public static void drawLevel(int x, int y, int level, Graphics g) {
		// Only levels 1 to 6 draw: a 12x12 cell at x 48, then a 7x7 cell at 7*(level-1) offset by
		// 5 pixels, e.g. level 3 reads x 14. Anchor 20 is TOP|LEFT.
		if (level > 0 && level <= 6) {
			Image img = ImageCache.loadImage("/uinlevel.png");
			Image viplevel = ImageCache.loadImage("/viplevel.png");

			DrawUtil.drawImageAligned(img, x, y, 48, 0, 12, 12, 20, g);
			DrawUtil.drawImageAligned(viplevel, x + 12 - 7, y + 12 - 7,
					(7 * (level - 1)), 0, 7, 7, 20, g);
		}
	}

	/**
	 * 绘制用户头像
	 */
	public static void drawHeadIcon(int face, int status, boolean hasSpaceIcon,
			int x, int y, int anchor, Graphics g) {
		int frameIndex;

		if (face >= 0) {
			// Three face numbers share one frame, e.g. face 7 gives frame 2 read at x 32; frames
			// above 104 fall back to 0.
			frameIndex = face / 3;
			if (frameIndex > 104)
				frameIndex = 0;
			if (headOnLineImage == null) {
				// Raw PNG bytes go through DrawUtil.grayscalePlte before decoding; on any failure
				// nothing is drawn, the space overlay included, and the image stays null so the
				// next call retries.
				try {					
					byte[] data = DrawUtil.readAll(g.getClass().getResourceAsStream("/HeadOnLine.png"));
	                DrawUtil.grayscalePlte(data);
	                headOnLineImage = Image.createImage(data, 0, data.length);
				} catch (Throwable t) {
					return;
				}
			}

			// Status 0 draws a fixed /soundstatus.png cell, 10 the ImageCache strip, 30 that strip
			// plus a /sysico.png cell at x 64, and 20, 40 and all others the cached processed
			// strip.
			switch (status) {
				case 0 :
					Image soundStatusImage = ImageCache.loadImage("/soundstatus.png");
					DrawUtil.drawImageAligned(soundStatusImage, x, y, 112, 0, 16,
							16, anchor, g);
					break;

				case 10 :
					Image colorHeadImage = ImageCache.loadImage("/HeadOnLine.png");
					DrawUtil.drawImageAligned(colorHeadImage, x, y, frameIndex * 16, 0, 16,
							16, anchor, g);
					break;

				case 20 :
				case 40 :
					DrawUtil.drawImageAligned(headOnLineImage, x, y, frameIndex * 16, 0,
							16, 16, anchor, g);
					break;

				case 30 : // 彩色头像+系统图标叠加
					Image headOnLineImage2 = ImageCache.loadImage("/HeadOnLine.png");
					DrawUtil.drawImageAligned(headOnLineImage2, x, y, frameIndex * 16, 0, 16,
							16, anchor, g);
					Image sysicoImage = ImageCache.loadImage("/sysico.png");
					DrawUtil.drawImageAligned(sysicoImage, x, y, 64, 0, 16, 16, anchor, g);
					break;
					
				default :
					DrawUtil.drawImageAligned(headOnLineImage, x, y, frameIndex * 16, 0,
							16, 16, anchor, g);
					break;
			}
		} else {
			drawSpaceIcon(face, x, y, anchor, g);
		}

		// Applies to negative faces too, since it runs after either branch.
		if (hasSpaceIcon && status == 10) {
			Image sysicoImage = ImageCache.loadImage("/sysico.png");
			DrawUtil.drawImageAligned(sysicoImage, x, y, 80, 0, 16, 16, anchor, g);
		}
	}

	/**
	 * 绘制腾讯空间图标
	 */
	public static void drawSpaceIcon(int spaceId, int x, int y, int anchor, Graphics g) {
		Image img = ImageCache.loadImage("/tencentspace.png");
		if (img == null) {
			return;
		}

		// Each listed negative id selects one 16-pixel cell; -1 and unlisted ids draw nothing, and
		// -100 stacks two /soundstatus.png cells.
		if (spaceId == -1) {
			// 空操作
		} else if (spaceId == -4) {
			DrawUtil.drawImageAligned(img, x, y, 0, 0, 16, 16, anchor, g);
		} else if (spaceId == -3) {
			DrawUtil.drawImageAligned(img, x, y, 32, 0, 16, 16, anchor, g);
		} else if (spaceId == -5) {
			DrawUtil.drawImageAligned(img, x, y, 48, 0, 16, 16, anchor, g);
		} else if (spaceId == -6) {
			DrawUtil.drawImageAligned(img, x, y, 16, 0, 16, 16, anchor, g);
		} else if (spaceId == -2) {
			DrawUtil.drawImageAligned(img, x, y, 96, 0, 16, 16, anchor, g);
		} else if (spaceId == -8) {
			DrawUtil.drawImageAligned(img, x, y, 112, 0, 16, 16, anchor, g);
		} else if (spaceId == -7) {
			DrawUtil.drawImageAligned(img, x, y, 64, 0, 16, 16, anchor, g);
		} else if (spaceId == -100) {
			Image img2 = ImageCache.loadImage("/soundstatus.png");
			if (img2 != null) {
				DrawUtil.drawImageAligned(img2, x, y, 16, 0, 16, 16, anchor, g);
				DrawUtil.drawImageAligned(img2, x, y, 32, 0, 16, 16, anchor, g);
			}
		} else if (spaceId == -102) {
			Image img2 = ImageCache.loadImage("/soundstatus.png");
			if (img2 != null) {
				DrawUtil.drawImageAligned(img2, x, y, 0, 0, 16, 16, anchor, g);
			}
		} else if (spaceId == -101) {
			Image img2 = ImageCache.loadImage("/soundstatus.png");
			if (img2 != null) {
				DrawUtil.drawImageAligned(img2, x, y, 16, 0, 16, 16, anchor, g);
			}
		}
	}

	/**
	 * 绘制文件类型及传输状态图标
	 */
	public static void drawFileBubble(int fileType, int transferState, int x, int y,
			Graphics g) {

		Image img = ImageCache.loadImage("/filetype.png");
		Image img2 = ImageCache.loadImage("/filestate.png");
		if (img2 == null || img == null) {
			return;
		}

		// Type 5 or state 5 draws only the x 64 type cell, with no state overlay.
		if (fileType == 5 || transferState == 5) {
			DrawUtil.drawImageAligned(img, x, y, 64, 0, 16, 16, 20, g);
			return;
		}

		if (fileType == 2) {
			DrawUtil.drawImageAligned(img, x, y, 0, 0, 16, 16, 20, g);
		} else if (fileType == 1) {
			DrawUtil.drawImageAligned(img, x, y, 16, 0, 16, 16, 20, g);
		} else if (fileType == 3) {
			DrawUtil.drawImageAligned(img, x, y, 48, 0, 16, 16, 20, g);
		} else if (fileType == 0) {
			DrawUtil.drawImageAligned(img, x, y, 32, 0, 16, 16, 20, g);
		}

		// Types 0, 1 and 3 get a state overlay using the same offsets as drawState; type 2 never
		// does.
		if (fileType == 3 || fileType == 1 || fileType == 0) {
			if (transferState == 4) {
				DrawUtil.drawImageAligned(img2, x, y, 32, 0, 16, 16, 20, g);
			} else if (transferState == 1) {
				DrawUtil.drawImageAligned(img2, x, y, 0, 0, 16, 16, 20, g);
			} else if (transferState == 2) {
				DrawUtil.drawImageAligned(img2, x, y, 16, 0, 16, 16, 20, g);
			}
		}
	}

	/**
	 * 绘制底部Tab图标（动态加载位图后裁剪对应 Tab 帧）
	 */
	public static void drawTabIcon(int tabIndex, boolean isVip, int panelWidth, int panelHeight,
			int barHeight, Graphics g) {
		Image img = null;
		if (isVip) {
			img = ImageCache.loadImage("/tabicon_night.png");
		} else {
			img = ImageCache.loadImage("/tabicon.png");
		}
		// Indexes 0 to 7 pick an 18x18 cell at tabIndex*18 from the night or day strip, placed at
		// x panelWidth, y 27.
		if (img != null && tabIndex >= 0 && tabIndex < 8) {
			DrawUtil.drawImageAligned(img, panelWidth, 27, tabIndex * 18, 0, 18, 18, 20, g);
		}
	}

	public static void drawFace(int face, int status, boolean member, int x, int y, int anchor, Graphics g) {
		drawHeadIcon(face, status, member, x, y, anchor, g);
	}

	/** 联系人图标 (负数为空间图标) */
	public static void drawIcon(int iconId, int x, int y, int anchor, Graphics g) {
		// Status 10 sends non-negative ids to the ImageCache face strip, while negative ids still
		// go to drawSpaceIcon.
		drawHeadIcon(iconId, 10, false, x, y, anchor, g);
	}

	/** 群图标 */
	public static void drawGroupIcon(int face, int x, int y, int anchor, Graphics g) {
		DrawUtil.drawImageAligned(ImageCache.loadImage("/head_night.png"), x, y, 32, 0, 16, 16, anchor, g);
	}

	public static void drawFileIcon(int fileType, int transferState, int x, int y, Graphics g) {
		drawFileBubble(fileType, transferState, x, y, g);
	}

	public static void drawLevelBadge(int x, int y, int level, Graphics g) {
		drawLevel(x, y, level, g);
	}

	public static void drawBadge(int x, int y, int level, Graphics g) {
		drawLevel(x, y, level, g);
	}

	/** 传输状态图标 */
	public static void drawState(int state, int fileType, int x, int y, Graphics g) {
		Image img = ImageCache.loadImage("/filestate.png");
		if (img == null) {
			return;
		}
		if (state == 1) {
			DrawUtil.drawImageAligned(img, x, y, 0, 0, 16, 16, 20, g);
		} else if (state == 2) {
			DrawUtil.drawImageAligned(img, x, y, 16, 0, 16, 16, 20, g);
		} else if (state == 4) {
			DrawUtil.drawImageAligned(img, x, y, 32, 0, 16, 16, 20, g);
		}
	}

	/** 未选中的标签图标 */
	public static void drawColoredIcon(int tabIndex, int color, int x, int y, int anchor, Graphics g) {
		Image img = ImageCache.loadImage("/tabicon.png");
		if (img != null && tabIndex >= 0 && tabIndex < 8) {
			// The colour stays set on g after the call.
			g.setColor(color);
			DrawUtil.drawImageAligned(img, x, y, tabIndex * 18, 0, 18, 18, anchor, g);
		}
	}
}
