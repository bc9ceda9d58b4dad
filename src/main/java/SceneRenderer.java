/*
 * Collects draw requests for rounded rectangles, rectangles, arcs, lines, text, image regions and
 * color blocks into 600-slot parallel arrays, and skips most shapes and images that fall outside a
 * 240x320 view placed at MapScene's camera. drawQueued later paints one slot, turning world
 * coordinates into screen ones. Each queue method fills the slot at queueIndex and calls
 * advanceQueue, which appends that slot to drawOrder and wraps the write position. Images load
 * lazily by id from /images, or come from a packed resource into image sets addressed by ids of
 * 300 and up.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Draw queue, text. */
public final class SceneRenderer {

	/**
	 * Position in this table is the image id that getImage and queueImage take; each name loads as
	 * /images/<name>.png.
	 */
	public static final String imageNames[] = new String[] {
		"bbg1", "bbg2", "bbg3", "bing", "bomb", "bomb1", "bt_actbar",
		"bt_arrow1", "bt_arrow2", "bt_battleline", "bt_head", "bt_headbox",
		"bt_line", "bt_mainbox", "bt_menuword", "bt_num1", "bt_num2",
		"bt_uinum", "cg1", "cg2", "clutch", "cp", "eft1", "eft10",
		"eft11", "eft12", "eft14", "eft15", "eft16", "eft17", "eft18",
		"eft19", "eft2", "eft20", "eft21", "eft22", "eft23", "eft24",
		"eft25", "eft26", "eft27", "eft28", "eft29", "eft3", "eft30",
		"eft31", "eft32", "eft33", "eft34", "eft35", "eft36", "eft37",
		"eft38", "eft39", "eft4", "eft41", "eft42", "eft43", "eft44",
		"eft45", "eft46", "eft47", "eft48", "eft5", "eft6", "eft7",
		"eft8", "eft9", "eft_crow", "equicon", "f10", "f11", "f12",
		"f13", "f14", "f15", "f16", "f17", "f18", "f19", "f20", "f21",
		"f22", "f23", "f24", "f25", "f3", "f4", "f5", "f6", "f7", "f8",
		"f9", "fog", "guang", "head0", "head1", "head2", "headbg",
		"headicon", "i_caodui", "i_caoren", "i_cd", "i_chazi",
		"i_chezi", "i_chu01", "i_chu02", "i_chuang1", "i_chuang2",
		"i_dao", "i_ditan", "i_dl", "i_dl1", "i_dunpai", "i_fangzih",
		"i_fangziv", "i_fire", "i_gz", "i_hengtan", "i_hongshu",
		"i_house", "i_hp1", "i_hp2", "i_hua1", "i_hua2", "i_huolu",
		"i_huolu2", "i_jg", "i_jian", "i_jing", "i_jiudian", "i_lajiao",
		"i_liushu", "i_louti", "i_lvshu", "i_madai", "i_maparrow",
		"i_maparrow2", "i_mc", "i_mingju", "i_mt", "i_pb1", "i_pb2",
		"i_pf", "i_rukou", "i_sb", "i_shitou", "i_shixiang", "i_shiy",
		"i_shu", "i_shutan", "i_sl", "i_sp1", "i_sp2", "i_suiqi", "i_sw",
		"i_szt", "i_t", "i_taoshu", "i_tingzi", "i_wqj", "i_xiangzi",
		"i_xianyu", "i_xl", "i_yaobao", "i_yaojia", "i_yijia", "i_yu",
		"i_zhangpeng", "i_zhuzi", "i_zp1", "i_zp2", "i_zt1", "i_zt2",
		"iscon", "itemicon", "lianhua", "loading", "maparrow1",
		"MapTitle", "menuarrow", "menuword", "menuzhu", "money",
		"moneyicon", "more_0", "more_1", "more_2", "more_3",
		"more_arrow", "more_info", "more_line", "more_word", "noescape",
		"numbutton", "openimg", "r0", "r1", "r2", "s0", "s1", "s10",
		"s11", "s12", "s13", "s14", "s15", "s16", "s17", "s18", "s19",
		"s2", "s20", "s21", "s22", "s23", "s24", "s25", "s26", "s27",
		"s28", "s29", "s3", "s30", "s31", "s32", "s33", "s34", "s35",
		"s37", "s38", "s39", "s4", "s40", "s41", "s42", "s43", "s44",
		"s45", "s46", "s47", "s48", "s49", "s5", "s50", "s51", "s52",
		"s6", "s7", "s8", "s9", "snows", "sp", "t1", "t2", "ui_arrow1",
		"ui_arrow2", "ui_back", "ui_expbar", "ui_head", "ui_info",
		"ui_line", "ui_more", "ui_name", "ui_sel", "ui_selection",
		"ui_skillIcon", "ui_stup", "ui_tile1", "ui_tile2", "ui_title",
		"ui_up", "ui_use", "ui_vaule", "ui_vauleicon", "ui_word",
		"ui_word1", "ui_word2", "ui_word3", "worldMap", "miss"
	};

	/**
	 * Parallel to imageNames; a null slot means not loaded yet or released, and getImage fills it
	 * on next use.
	 */
	private static Image[] imageCache = new Image[imageNames.length];
	/**
	 * Filled by loadImageSet; drawImageRegion reaches set s, entry e through image id s * 300 + e.
	 */
	private static Image[][] imageSets = new Image[3][];

	/**
	 * Next slot to fill in the 600-slot ring; it wraps to 0 after 599, so older slots get
	 * overwritten.
	 */
	private static int queueIndex = 0;
	/**
	 * Slot indices in the order they were queued; drawOrderCount counts them, and since this array
	 * holds 600 entries, at most 600 items fit before drawOrderCount returns to zero.
	 */
	public static int drawOrder[] = new int[600];
	public static short drawOrderCount = 0;
	private static short srcX[] = new short[600];
	private static short srcY[] = new short[600];
	private static short srcWidth[] = new short[600];
	private static short srcHeight[] = new short[600];
	private static short posX[] = new short[600];
	private static short posY[] = new short[600];
	private static short width[] = new short[600];
	private static short height[] = new short[600];
	private static short arcWidth[] = new short[600];
	private static short arcHeight[] = new short[600];
	/**
	 * Per-slot draw depth, left visible to the package, unlike the other slot fields.
	 */
	static short depth[] = new short[600];
	private static short imageIndex[] = new short[600];
	private static int anchor[] = new int[600];
	private static byte transform[] = new byte[600];
	private static boolean filled[] = new boolean[600];
	private static int color[] = new int[600];
	private static String text[] = new String[600];
	/**
	 * Slot kind read by drawQueued: 0 rounded rect, 1 rect, 2 arc, 3 line, 4 text, 5 image region,
	 * 6 color block.
	 */
	private static byte type[] = new byte[600];

	/** Cumulative weights, out of 1000, of the nine bands rollValue picks from. */
	private static int[] thresholds = {0, 174, 342, 500, 643, 766, 866, 940, 985, 1000};

	/**
	 * Each frame is a run of 5-byte records: part index, x offset, y offset, x offset used when
	 * mirrored, transform. Mirroring picks the fourth byte for x and XORs the transform with 1.
	 * Parts hold byte regions that queueImageFromBytes reads as unsigned.
	 */
	public static void queueFrameBytes(short imageId, byte[][] frames, byte[][] parts, int baseX, int baseY, int frameIndex, boolean mirror, int depthValue) {
		byte[] frame = frames[frameIndex];
		for (int i = 0; i < frame.length; i += 5) {
			queueImageFromBytes(imageId, baseX + frame[i + (mirror ? 3 : 1)], baseY + frame[i + 2], parts[frame[i]], 36, (byte) (mirror ? frame[i + 4] ^ 1 : frame[i + 4]), depthValue);
		}
	}

	/**
	 * Same record layout as queueFrameBytes, but each part is a short array {sx, sy, sw, sh}, so
	 * regions can exceed 255 pixels.
	 */
	public static void queueFrame(short imageId, short[][] frames, short[][] parts, int baseX, int baseY, int frameIndex, boolean mirror, int depthValue) {
		short[] frame = frames[frameIndex];
		for (int i = 0; i < frame.length; i += 5) {
			short[] part = parts[frame[i]];
			queueImageRegion(imageId, baseX + frame[i + (mirror ? 3 : 1)], baseY + frame[i + 2], part[0], part[1], part[2], part[3], 36, (byte) (mirror ? frame[i + 4] ^ 1 : frame[i + 4]), depthValue);
		}
	}

	/**
	 * Makes no on-screen check and always gets depth 9999; drawQueued paints it with drawRGB with
	 * alpha processing, so the alpha byte of colorValue sets its translucency.
	 */
	public static void queueColorBlock(int x, int y, int w, int h, int colorValue, int ignored) {
		type[queueIndex] = 6;
		posX[queueIndex] = (short) x;
		posY[queueIndex] = (short) y;
		width[queueIndex] = (short) w;
		height[queueIndex] = (short) h;
		color[queueIndex] = colorValue;
		depth[queueIndex] = 9999;
		advanceQueue();
	}

	/**
	 * A weighted roll up to max: band b (0..8) comes up with weight thresholds[b + 1] -
	 * thresholds[b], low bands most often, and gives max * (b + 1) / 9; max 0 always gives 0.
	 */
	static int rollValue(int max) {
		// Example: roll 400 passes 174 and 342 but not 500, so band is 2, and max 90 gives 90 * 3
		// / 9 = 30. The roll must stay below 1000, the last threshold, or band runs past 8 and the
		// index fails.
		int roll = GameMain.randomUpTo(999);
		int band = 0;
		while (roll >= thresholds[band + 1]) {
			band++;
		}
		return max * (band + 1) / 9;
	}

	public static boolean rollPercent(int percent) {
		// True when the roll is at or below percent.
		return GameMain.randomUpTo(100) <= percent;
	}

	private static Image loadImage(String name) {
		try {
			// On failure the cache slot stays null, so the next getImage call tries to load again.
			return Image.createImage("/images/" + name + ".png");
		} catch (Exception e) {
			System.out.println("imgName:" + name);
			e.printStackTrace();
			return null;
		}
	}

	public static void releaseImage(int index) {
		// Clearing the slot frees the image, and getImage reloads it on next use.
		imageCache[index] = null;
	}

	/**
	 * Keep values outside the cache range match no slot and have no effect.
	 */
	public static void releaseImagesExcept(int[] keep) {
		for (int i = 0; i < imageCache.length; i++) {
			boolean release = true;
			for (int j = 0; j < keep.length; j++) {
				if (keep[j] == i) {
					release = false;
					break;
				}
			}
			if (release)
				imageCache[i] = null;
		}
	}

	/**
	 * Released sets stay null until loadImageSet fills them again; an id that reaches a released
	 * set fails in drawImageRegion.
	 */
	public static void releaseImageSetsExcept(int[] keep) {
		for (int i = 0; i < imageSets.length; i++) {
			boolean release = true;
			for (int j = 0; j < keep.length; j++) {
				if (keep[j] == i) {
					release = false;
					break;
				}
			}
			if (release)
				imageSets[i] = null;
		}
	}

	/**
	 * Makes no on-screen check; drawQueued clears the stored string once drawn.
	 */
	public static void queueText(byte tag, String str, int x, int y, int anchorValue, int colorValue, int depthValue) {
		text[queueIndex] = str;
		type[queueIndex] = 4;
		posX[queueIndex] = (short) x;
		posY[queueIndex] = (short) y;
		anchor[queueIndex] = anchorValue;
		color[queueIndex] = colorValue;
		depth[queueIndex] = (short) depthValue;
		advanceQueue();
	}

	/**
	 * kind goes straight into type, so 0 draws a rounded rect and 2 an arc, where arcW and arcH
	 * serve as start angle and arc angle. The anchor is fixed at 20, so y is the top edge.
	 */
	public static void queueRoundShape(byte kind, int x, int y, int w, int h, int arcW, int arcH, boolean isFilled, int ignored, int colorValue, int depthValue) {
		if (isOnScreen(x, y, w, h, 20)) {
			type[queueIndex] = kind;
			posX[queueIndex] = (short) x;
			posY[queueIndex] = (short) y;
			width[queueIndex] = (short) w;
			height[queueIndex] = (short) h;
			arcWidth[queueIndex] = (short) arcW;
			arcHeight[queueIndex] = (short) arcH;
			filled[queueIndex] = isFilled;
			anchor[queueIndex] = 20;
			color[queueIndex] = colorValue;
			depth[queueIndex] = (short) depthValue;
			advanceQueue();
		}
	}

	/**
	 * The depth is fixed at 350. drawQueued shifts only the start point by the camera; w and h
	 * reach drawLine unchanged as the end point in screen coordinates.
	 */
	public static void queueLine(byte tag, int x, int y, int w, int h, int unused1, int colorValue, int unused2) {
		if (isOnScreen(x, y, w, h, 20)) {
			type[queueIndex] = 3;
			posX[queueIndex] = (short) x;
			posY[queueIndex] = (short) y;
			width[queueIndex] = (short) w;
			height[queueIndex] = (short) h;
			anchor[queueIndex] = 20;
			color[queueIndex] = colorValue;
			depth[queueIndex] = 350;
			advanceQueue();
		}
	}

	/**
	 * Only anchors 20 and 36 pass isOnScreen; with 36, drawQueued treats y as the bottom edge and
	 * draws from y - h.
	 */
	public static void queueRect(byte tag, int x, int y, int w, int h, boolean isFilled, int anchorValue, int colorValue, int depthValue) {
		if (isOnScreen(x, y, w, h, anchorValue)) {
			type[queueIndex] = 1;
			posX[queueIndex] = (short) x;
			posY[queueIndex] = (short) y;
			width[queueIndex] = (short) w;
			height[queueIndex] = (short) h;
			anchor[queueIndex] = anchorValue;
			color[queueIndex] = colorValue;
			filled[queueIndex] = isFilled;
			depth[queueIndex] = (short) depthValue;
			advanceQueue();
		}
	}

	/**
	 * Draws the whole image; getImage loads it on first use, so the id must be below
	 * imageNames.length and not a set id.
	 */
	public static void queueImage(int imageId, int x, int y, int anchorValue, byte transformValue, int depthValue) {
		if (isOnScreen(x, y, getImage(imageId).getWidth(), getImage(imageId).getHeight(), anchorValue)) {
			imageIndex[queueIndex] = (short) imageId;
			posX[queueIndex] = (short) x;
			posY[queueIndex] = (short) y;
			srcX[queueIndex] = 0;
			srcY[queueIndex] = 0;
			srcWidth[queueIndex] = (short) getImage(imageId).getWidth();
			srcHeight[queueIndex] = (short) getImage(imageId).getHeight();
			anchor[queueIndex] = anchorValue;
			transform[queueIndex] = transformValue;
			depth[queueIndex] = (short) depthValue;
			type[queueIndex] = 5;
			advanceQueue();
		}
	}

	/**
	 * Culling uses the region size sw x sh, not the full image size.
	 */
	public static void queueImageRegion(int imageId, int x, int y, int sx, int sy, int sw, int sh, int anchorValue, byte transformValue, int depthValue) {
		if (isOnScreen(x, y, sw, sh, anchorValue)) {
			imageIndex[queueIndex] = (short) imageId;
			posX[queueIndex] = (short) x;
			posY[queueIndex] = (short) y;
			srcX[queueIndex] = (short) sx;
			srcY[queueIndex] = (short) sy;
			srcWidth[queueIndex] = (short) sw;
			srcHeight[queueIndex] = (short) sh;
			anchor[queueIndex] = anchorValue;
			transform[queueIndex] = transformValue;
			depth[queueIndex] = (short) depthValue;
			type[queueIndex] = 5;
			advanceQueue();
		}
	}

	/**
	 * Queues five slots at one depth: four outline copies shifted one pixel right, left, down and
	 * up, then the main text last, so among equal depths it comes last in drawOrder.
	 */
	public static void queueTextOutlined(byte tag, String str, int x, int y, int anchorValue, int outlineColor, int colorValue, int depthValue) {
		text[queueIndex] = str;
		type[queueIndex] = 4;
		posX[queueIndex] = (short) (x + 1);
		posY[queueIndex] = (short) y;
		anchor[queueIndex] = anchorValue;
		color[queueIndex] = outlineColor;
		depth[queueIndex] = (short) depthValue;
		advanceQueue();
		text[queueIndex] = str;
		type[queueIndex] = 4;
		posX[queueIndex] = (short) (x - 1);
		posY[queueIndex] = (short) y;
		anchor[queueIndex] = anchorValue;
		color[queueIndex] = outlineColor;
		depth[queueIndex] = (short) depthValue;
		advanceQueue();
		text[queueIndex] = str;
		type[queueIndex] = 4;
		posX[queueIndex] = (short) x;
		posY[queueIndex] = (short) (y + 1);
		anchor[queueIndex] = anchorValue;
		color[queueIndex] = outlineColor;
		depth[queueIndex] = (short) depthValue;
		advanceQueue();
		text[queueIndex] = str;
		type[queueIndex] = 4;
		posX[queueIndex] = (short) x;
		posY[queueIndex] = (short) (y - 1);
		anchor[queueIndex] = anchorValue;
		color[queueIndex] = outlineColor;
		depth[queueIndex] = (short) depthValue;
		advanceQueue();
		text[queueIndex] = str;
		type[queueIndex] = 4;
		posX[queueIndex] = (short) x;
		posY[queueIndex] = (short) y;
		anchor[queueIndex] = anchorValue;
		color[queueIndex] = colorValue;
		depth[queueIndex] = (short) depthValue;
		advanceQueue();
	}

	/**
	 * data holds sx, sy, sw, sh as bytes read unsigned, so each ranges 0..255; a stored -56 means
	 * 200.
	 */
	public static void queueImageFromBytes(int imageId, int x, int y, byte[] data, int anchorValue, byte transformValue, int depthValue) {
		if (isOnScreen(x, y, toUnsigned(data[2]), toUnsigned(data[3]), anchorValue)) {
			imageIndex[queueIndex] = (short) imageId;
			posX[queueIndex] = (short) x;
			posY[queueIndex] = (short) y;
			srcX[queueIndex] = (short) toUnsigned(data[0]);
			srcY[queueIndex] = (short) toUnsigned(data[1]);
			srcWidth[queueIndex] = (short) toUnsigned(data[2]);
			srcHeight[queueIndex] = (short) toUnsigned(data[3]);
			anchor[queueIndex] = anchorValue;
			transform[queueIndex] = transformValue;
			depth[queueIndex] = (short) depthValue;
			type[queueIndex] = 5;
			advanceQueue();
		}
	}

	public static void drawImageRegion(Graphics g, int imageId, int x, int y, int sx, int sy, int sw, int sh, int anchorValue, int transformValue) {
		// Ids of 300 and up select a packed set: id 605 gives set 2, entry 5.
		Image sourceImage = imageId >= 300 ? imageSets[imageId / 300][imageId % 300] : getImage(imageId);
		int flip = 0;
		// Maps this code's transforms to Sprite constants: 1 to TRANS_MIRROR, 2 to
		// TRANS_MIRROR_ROT180 (a vertical flip), 3 to TRANS_ROT180, and any other value to
		// TRANS_NONE.
		switch (transformValue) {
		case 1:
			flip = 2;
			break;
		case 2:
			flip = 1;
			break;
		case 3:
			flip = 3;
			break;
		}
		// An empty region or a negative origin draws nothing. A region running past the image is
		// cut back: in a 100-pixel-wide image, sx 90 with sw 20 becomes sw 10.
		if (sw > 0 && sh > 0 && sx >= 0 && sy >= 0) {
			if (sx + sw > sourceImage.getWidth()) {
				sw = sourceImage.getWidth() - sx;
			}
			if (sy + sh > sourceImage.getHeight()) {
				sh = sourceImage.getHeight() - sy;
			}
			g.drawRegion(sourceImage, sx, sy, sw, sh, flip, x, y, anchorValue);
		}
	}

	private static boolean isOnScreen(int x, int y, int w, int h, int anchorValue) {
		// Tests overlap with the 240x320 view at the camera. With anchor 20, (x, y) is the
		// top-left corner. With anchor 36, y is the bottom edge, so it must lie below the view top
		// and less than h past its bottom. Other anchors return false and queue nothing.
		switch (anchorValue) {
		case 20:
			return x - MapScene.cameraX > -w && x - MapScene.cameraX < 240 && y - MapScene.cameraY > -h && y - MapScene.cameraY < 320;
		case 36:
			return x - MapScene.cameraX > -w && x - MapScene.cameraX < 240 && y - MapScene.cameraY > 0 && y - MapScene.cameraY < h + 320;
		}
		return false;
	}

	public static boolean intersects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
		int yA = ay;
		int yB = by - bh;
		// True when point (ax, ay) lies strictly inside b's box, whose x runs from bx to bx + bw
		// and whose y runs from by - bh up to by; aw and ah play no part.
		return ax < bx + bw && bx < ax && yA < yB + bh && yB < yA;
	}

	private static void advanceQueue() {
		// Every queue call goes through here, so the slot's order in drawOrder is its queue order.
		drawOrder[drawOrderCount++] = queueIndex;
		if (++queueIndex == 600)
			queueIndex = 0;
	}

	public static void drawQueued(Graphics g, int index) {
		// World to screen: posX 300 with cameraX 200 draws at screen x 100.
		int screenX = posX[index] - MapScene.cameraX;
		int screenY = posY[index] - MapScene.cameraY;
		switch (type[index]) {
		case 0:
			// The clip is reset to the full screen each time because earlier drawing may have
			// changed it.
			g.setClip(0, 0, 240, 320);
			int drawY = screenY;
			// Only anchor 20 keeps y as the top edge; any other stored anchor makes y the bottom
			// edge.
			if (anchor[index] != 20) {
				drawY = screenY - height[index];
			}
			g.setColor(color[index]);
			if (filled[index]) {
				g.fillRoundRect(screenX, drawY, width[index], height[index], arcWidth[index], arcHeight[index]);
			} else {
				g.drawRoundRect(screenX, drawY, width[index], height[index], arcWidth[index], arcHeight[index]);
			}
			break;
		case 1:
			g.setClip(0, 0, 240, 320);
			drawY = screenY;
			if (anchor[index] != 20) {
				drawY = screenY - height[index];
			}
			g.setColor(color[index]);
			if (filled[index]) {
				g.fillRect(screenX, drawY, width[index], height[index]);
			} else {
				g.drawRect(screenX, drawY, width[index], height[index]);
			}
			break;
		case 2:
			g.setClip(0, 0, 240, 320);
			drawY = screenY;
			if (anchor[index] != 20) {
				drawY = screenY - height[index];
			}
			g.setColor(color[index]);
			if (filled[index]) {
				g.fillArc(screenX, drawY, width[index], height[index], arcWidth[index], arcHeight[index]);
			} else {
				g.drawArc(screenX, drawY, width[index], height[index], arcWidth[index], arcHeight[index]);
			}
			break;
		case 3:
			g.setColor(color[index]);
			g.drawLine(screenX, screenY, width[index], height[index]);
			break;
		case 4:
			String str = text[index];
			// Anchor 33 is bottom plus horizontal center; the text is moved down half a line, so y
			// acts more like its vertical middle.
			int yOffset = anchor[index] == 33 ? GameCanvas.lineHeight / 2 : 0;
			g.setClip(0, 0, 240, 320);
			g.setColor(color[index]);
			g.drawString(str, screenX, screenY + yOffset, anchor[index]);
			// Drops the string reference, since the ring reuses slots.
			text[index] = null;
			break;
		case 5:
			drawImageRegion(g, imageIndex[index], screenX, screenY, srcX[index], srcY[index], srcWidth[index], srcHeight[index], anchor[index], transform[index]);
			break;
		case 6:
			// Builds one row of pixels, and drawRGB with scan length 0 repeats that row for all
			// height rows.
			int[] pixels = new int[width[index]];
			for (int px = 0; px < pixels.length; px++) {
				pixels[px] = color[index];
			}
			g.drawRGB(pixels, 0, 0, screenX, screenY, width[index], height[index], true);
			break;
		}
	}

	public static int toUnsigned(byte value) {
		// Example: -1 gives 255 and 100 stays 100.
		return value < 0 ? value + 256 : value;
	}

	public static boolean hasFlag(short flags, byte ignored) {
		// The shift keeps the sign, so negative values give -1, and masking with 1 makes the
		// result true exactly when flags is negative, as with 0x8000.
		return (flags >> 15 & 1) == 1;
	}

	/**
	 * Package layout: big-endian short 'A', a short count, then per name a length byte plus UTF-8
	 * bytes, then count pairs of big-endian ints (start, end). Offsets are measured from the end
	 * of that table. Names not found in the package fall back to entry 0. Slots that name the same
	 * entry, as a name listed twice or two missing names, share one read and all get the image.
	 */
	public static void loadImageSet(String[] names, int setIndex) {
		// Returns early, leaving the set untouched, when the header is not 'A'.
		InputStream stream = "".getClass().getResourceAsStream("/imgMapPackage.dat");
		String[] fileNames = null;
		try {
			char header;
			if ((header = (char) readShort(stream)) != 'A') {
				System.out.println("map file format error");
				return;
			}
			fileNames = new String[readShort(stream)];
			for (int i = 0; i < fileNames.length; i++) {
				byte[] bytes = new byte[stream.read()];
				stream.read(bytes);
				fileNames[i] = new String(bytes, "UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Drops the old set first, so its images can be freed before the new ones are made.
		imageSets[setIndex] = null;
		imageSets[setIndex] = new Image[names.length];
		int[] sortedIndex = new int[names.length];
		int[] fileIndex = new int[names.length];
		// Names missing from the package keep index 0; a name listed twice in the package ends at
		// its last match.
		for (int i = 0; i < names.length; i++) {
			for (int j = 0; j < fileNames.length; j++) {
				if (names[i].equals(fileNames[j])) {
					fileIndex[i] = j;
					sortedIndex[i] = j;
				}
			}
		}
		// The stream only moves forward, so entries must be read in ascending package order. With
		// package indices {7, 2, 7}, the read order is 2, 7, 7.
		for (int i = 0; i < sortedIndex.length; i++) {
			for (int j = i + 1; j < sortedIndex.length; j++) {
				if (sortedIndex[i] > sortedIndex[j]) {
					// An XOR swap needs two distinct slots, which j > i ensures.
					sortedIndex[i] ^= sortedIndex[j];
					sortedIndex[j] = sortedIndex[i] ^ sortedIndex[j];
					sortedIndex[i] ^= sortedIndex[j];
				}
			}
		}
		try {
			int[] offsets = new int[fileNames.length << 1];
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = readInt(stream);
			}
			int offset = 0;
			for (int j = 0; j < sortedIndex.length; j++) {
				// A repeat index was already read and handed to every slot wanting it.
				if (j > 0 && sortedIndex[j] == sortedIndex[j - 1]) {
					continue;
				}
				int start = offsets[sortedIndex[j] << 1];
				int length = offsets[(sortedIndex[j] << 1) + 1] - start;
				// offset is the end of the last entry read, so only the bytes between it and this
				// entry's start get skipped.
				int gap = start - offset;
				byte[] bytes = new byte[length];
				stream.skip(gap);
				new DataInputStream(stream).readFully(bytes, 0, length);
				for (int k = 0; k < fileIndex.length; k++) {
					if (fileIndex[k] == sortedIndex[j]) {
						imageSets[setIndex][k] = Image.createImage(bytes, 0, bytes.length);
					}
				}
				offset = length + start;
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With rightAligned 1, x is the position of the last digit and digits are queued leftward.
	 * Otherwise, digits run rightward from x. The digit strip holds digit d at sx = d * digitW.
	 * For example, 305 with digitW 8 and spacing 1 is queued at x, x+9, x+18 with sx 24, 0, 40.
	 * Negative values give a negative sx, which drawImageRegion skips.
	 */
	public static void queueNumber(int value, int imageId, int x, int y, int digitW, int digitH, int spacing, int rightAligned, int depthValue) {
		if (rightAligned == 1) {
			queueImageRegion(imageId, x, y, value % 10 * digitW, 0, digitW, digitH, 36, (byte) 0, depthValue);
			if (value / 10 > 0) {
				queueNumber(value / 10, imageId, x - digitW - spacing, y, digitW, digitH, spacing, 1, depthValue);
			}
		} else {
			int remaining = value;
			int digitIndex = digitCount(value) - 1;
			int offset = 0;
			while (digitIndex >= 0) {
				// Takes the leading digit first: for 305, 305 / 100 gives 3, the remainder 5 / 10
				// gives 0, then 5 / 1 gives 5.
				queueImageRegion(imageId, x + offset, y, remaining / pow10(10, digitIndex) * digitW, 0, digitW, digitH, 36, (byte) 0, depthValue);
				remaining %= pow10(10, digitIndex);
				digitIndex--;
				offset += digitW + spacing;
			}
		}
	}

	static int digitCount(int value) {
		int count = 1;
		// Zero and negative values count as one digit; 305 counts 3.
		for (int n = value; n / 10 > 0; n /= 10) {
			count++;
		}
		return count;
	}

	private static int pow10(int base, int exponent) {
		int result = 1;
		for (int i = 0; i < exponent; i++) {
			// base is not used; the result is always a power of ten.
			result *= 10;
		}
		return result;
    }

    private static int readInt(InputStream stream) throws IOException {
		// Big-endian: bytes 0x00 0x00 0x01 0x02 give 258.
		return stream.read() << 24 | stream.read() << 16 | stream.read() << 8 | stream.read();
    }

    private static short readShort(InputStream stream) throws IOException {
		// Big-endian: bytes 0x00 0x41 give 65, the char 'A' that the headers check for.
		return (short) (stream.read() << 8 | stream.read());
    }

    public static Image getImage(int index) {
		Image image;
		// A failed load stores null, so the method returns null and tries again on the next call.
		return (image = imageCache[index]) == null ? (imageCache[index] = loadImage(imageNames[index])) : image;
	}

	/**
	 * Reads the same package layout as loadImageSet and returns the bytes of one named entry; a
	 * missing name falls back to entry 0.
	 */
	private static byte[] readSceneEntry(String path, String entryName) {
		InputStream stream = "".getClass().getResourceAsStream(path);
		int entryIndex = 0;
		try {
			char header;
			if ((header = (char) readShort(stream)) != 'A') {
				System.out.println("map file format error");
				return null;
			}
			String[] names = new String[readShort(stream)];
			for (int i = 0; i < names.length; i++) {
				byte[] bytes = new byte[stream.read()];
				stream.read(bytes);
				names[i] = new String(bytes, "UTF-8");
				if (names[i].equals(entryName)) {
					entryIndex = i;
				}
			}
			int[] offsets = new int[names.length << 1];
			for (int i = 0; i < names.length; i++) {
				offsets[i << 1] = readInt(stream);
				// This slot holds the entry length, end minus start, rather than the end offset.
				offsets[(i << 1) + 1] = (short) (readInt(stream) - offsets[i << 1]);
			}
			int start = offsets[entryIndex << 1];
			byte[] bytes = new byte[offsets[(entryIndex << 1) + 1]];
			// start counts from the end of the table, where the stream now stands.
			stream.skip(start);
			new DataInputStream(stream).readFully(bytes, 0, bytes.length);
			stream.close();
			return bytes;
		} catch (Exception e) {
			// A bad header and any read error both give null.
			return null;
		}
	}

	public static byte[] loadScene(String name) {
		return readSceneEntry("/scene.dat", name);
	}
}
