import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game's only screen. GameMIDlet repaints it every 40 ms; each paint ticks the current screen
 * once, then draws SceneRenderer's queue sorted by depth. Screens: 0 title, 7 map, 13 loading, 18
 * battle, 19 battle start, 24 choice dialog, 40 modal message or dialog, 99 pay page, 100 first
 * points hint, 11 save, 45 more games.
 */
public final class GameCanvas extends Canvas {
	static GameCanvas instance;
	static byte state;
	static int frameTick;
	/** While positive, a fade runs and map scripts wait. */
	static int animTimer;
	static int lineHeight;
	/** The map's OK key, true for the tick after it is pressed. */
	static boolean escPressed;
	/** Fast-forward of a CG, set by the left soft key. */
	static boolean paused;
	static String dialogTitle;
	static String[] dialogOptions;
	static byte dialogCursor;
	static boolean dialogHighlighted;
	/** The option chosen in the last choice dialog (script value choice). */
	static int listIndex;
	static byte subState;
	static String messageText;
	static byte pageIndex;
	static byte pageCount;
	static int priceRate = 100;
	static int mode;
	static boolean blinking;
	/** The number of unlocked game-menu functions (script setFunctionMax). */
	static byte unlockStage;
	static byte menuMode;
	static boolean storyFlag;
	/** 0 while the game has never been saved. */
	static int overlayState;
	/** The quest-log entry (script addLog), an index into LookupTables.labelNamesExtra. */
	static short gold;
	static byte itemCount;
	static boolean flagSaved;
	static int busyTimer;

	byte cursor2;
	byte selectedSlot;
	byte itemCursor;
	byte columns = 6;
	byte[] buffer;
	byte[][] equipItems;
	boolean busy;
	byte[][] costs;
	byte buyQuantity;
	byte gridMode;
	boolean confirmed;

	private static final int FADE_TICKS = 8;
	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private static boolean fadeIn;
	private static boolean loading;
	/** The screen a modal message or dialog returns to, and the one the pay page returns to. */
	private static byte backState;
	private static byte payReturn;
	/** Queued modal pages, each {String speaker, String[] lines, Integer portrait, Integer side}. */
	private static Vector pages = new Vector();
	/** Queued popups of showMessage; the first is shown. */
	private static Vector popups = new Vector();
	private static String[] titleItems;
	private GameMain game;
	private PayPointSender payScreen;

	GameCanvas() {
		instance = this;
		setFullScreenMode(true);
		lineHeight = font.getHeight();
		game = new GameMain();
		game.loadSkills();
		game.loadItemTable();
		game.loadEquips();
		game.loadFighters();
		game.loadSprites();
		GameMain.loadTasks();
		game.initRoles();
		payScreen = new PayPointSender();
		loadFlag();
		openTitle();
	}

	protected void paint(Graphics g) {
		g.setFont(font);
		g.setClip(0, 0, getWidth(), getHeight());
		switch (state) {
			case 0:
				drawTitleScreen();
				break;
			case 7:
				game.updateMonsters();
				drawMap(g);
				escPressed = false;
				break;
			case 11:
				drawMapUnder(g);
				drawPanel(MapScene.cameraX + 20, MapScene.cameraY + 130, 200, 32, 9000);
				drawLines(new String[] { "\u4fdd\u5b58\u6e38\u620f\uff1f" }, 142, 9001);
				drawSoftKeys(9001);
				break;
			case 13:
				tickLoading();
				break;
			case 19:
				game.endFrame();
				MapScene.resetCamera(0, 0);
				game.menu.setState((byte) 0);
				changeState((byte) 18);
				break;
			case 18:
				game.menu.update();
				if (state == 18) {
					game.menu.draw();
					EffectQueue.drawQueue();
				}
				break;
			case 24:
				drawMapUnder(g);
				drawChoice();
				break;
			case 40:
				drawMapUnder(g);
				drawPage();
				break;
			case 45:
				drawMoreGames();
				break;
			case 99:
				payScreen.paintPurchasePage(g, MapScene.cameraX, MapScene.cameraY);
				break;
			case 100:
				drawMapUnder(g);
				drawPanel(MapScene.cameraX + 20, MapScene.cameraY + 110, 200, 84, 9000);
				drawLines(new String[] { "\u83b7\u5f97\u4e86\u4fee\u4e3a\uff01", "\u6309\u5de6\u8f6f\u952e\u6253\u5f00\u83dc\u5355", "\u7528\u4fee\u4e3a\u63d0\u5347\u7b49\u7ea7" }, 122, 9001);
				break;
		}
		if (!popups.isEmpty()) {
			String[] lines = (String[]) popups.elementAt(0);
			drawPanel(MapScene.cameraX + 20, MapScene.cameraY + 130, 200, 12 + lines.length * 20, 9990);
			drawLines(lines, 142, 9991);
		}
		if (animTimer > 0) {
			int shade = 255 * (fadeIn ? animTimer : FADE_TICKS + 1 - animTimer) / (FADE_TICKS + 1);
			SceneRenderer.queueColorBlock(MapScene.cameraX, MapScene.cameraY, 240, 320, shade << 24, 0);
			animTimer--;
		}
		flush(g);
		frameTick++;
	}

	/** Draws the queue in depth order; entries of equal depth keep their queue order. */
	private static void flush(Graphics g) {
		int[] order = SceneRenderer.drawOrder;
		int count = SceneRenderer.drawOrderCount;
		for (int i = 1; i < count; i++) {
			int slot = order[i];
			int j = i - 1;
			while (j >= 0 && SceneRenderer.depth[order[j]] > SceneRenderer.depth[slot]) {
				order[j + 1] = order[j];
				j--;
			}
			order[j + 1] = slot;
		}
		for (int i = 0; i < count; i++) {
			SceneRenderer.drawQueued(g, order[i]);
		}
		SceneRenderer.drawOrderCount = 0;
	}

	private void drawMap(Graphics g) {
		game.render(g);
		GameMain.updateEffect();
		if (GameMain.flyActive) {
			GameMain.updateFlyer();
		}
		EffectQueue.drawQueue();
	}

	/** The map under a dialog: drawn, not updated. */
	private void drawMapUnder(Graphics g) {
		if (backState == 7 && GameMain.npcs != null) {
			game.render(g);
		}
	}

	private void tickLoading() {
		if (animTimer > 0 && !fadeIn) {
			return;
		}
		if (GameMain.finished) {
			SoundPlayer.stopTrack();
			openTitle();
			return;
		}
		if (!loading) {
			loading = true;
			game.stateStep = 0;
		}
		SceneRenderer.queueRect((byte) 1, MapScene.cameraX, MapScene.cameraY, 240, 320, true, 20, 0, 0);
		SceneRenderer.queueImage(GameMain.findItemIndex("loading"), MapScene.cameraX + 120, MapScene.cameraY + 200, 36, (byte) 0, 1);
		if (game.advanceState()) {
			loading = false;
			setFadeIn(true);
			changeState((byte) 7);
		}
	}

	private static void openTitle() {
		titleItems = hasSave()
				? new String[] { "\u7ee7\u7eed\u6e38\u620f", "\u65b0\u6e38\u620f", "\u66f4\u591a\u6e38\u620f", "\u7cbe\u5f69\u63a8\u8350", "\u9000\u51fa\u6e38\u620f" }
				: new String[] { "\u65b0\u6e38\u620f", "\u66f4\u591a\u6e38\u620f", "\u7cbe\u5f69\u63a8\u8350", "\u9000\u51fa\u6e38\u620f" };
		MapScene.resetCamera(0, 0);
		listIndex = 0;
		state = 0;
	}

	private void drawTitleScreen() {
		SceneRenderer.queueImage(GameMain.findItemIndex("openimg"), 0, 0, 20, (byte) 0, 0);
		for (int i = 0; i < titleItems.length; i++) {
			if (i == listIndex) {
				SceneRenderer.queueRect((byte) 1, 70, 170 + i * 26, 100, 24, true, 20, 0xE5D56F, 1);
			}
			SceneRenderer.queueText((byte) 4, titleItems[i], 120, 174 + i * 26, Graphics.HCENTER | Graphics.TOP, i == listIndex ? 0 : 0xFFFFFF, 2);
		}
	}

	private void selectTitleItem() {
		String item = titleItems[listIndex];
		if (item.equals("\u65b0\u6e38\u620f")) {
			game.resetState();
			GameMain.enterLevel(GameMain.difficulty);
		} else if (item.equals("\u7ee7\u7eed\u6e38\u620f")) {
			loadGame();
		} else if (item.equals("\u66f4\u591a\u6e38\u620f")) {
			listIndex = 0;
			changeState((byte) 45);
		} else if (item.equals("\u7cbe\u5f69\u63a8\u8350")) {
			GameMIDlet.instance.openAdPage();
		} else if (item.equals("\u9000\u51fa\u6e38\u620f")) {
			GameMIDlet.exitGame();
		}
	}

	/** The more-games page: the four games, the arrow at the chosen one. */
	private static void drawMoreGames() {
		SceneRenderer.queueRect((byte) 1, 0, 0, 240, 320, true, 20, 0, 0);
		drawCentred("more_word", 10);
		for (int i = 0; i < 4; i++) {
			drawCentred("more_" + i, 50 + i * 50);
			drawCentred("more_line", 94 + i * 50);
		}
		SceneRenderer.queueImage(GameMain.findItemIndex("more_arrow"), 8, 62 + listIndex * 50, 20, (byte) 0, 2);
		drawCentred("more_info", 254);
		drawSoftKeys(2);
	}

	/** The named image, centred across the screen, its top at y. */
	private static void drawCentred(String name, int y) {
		int image = GameMain.findItemIndex(name);
		SceneRenderer.queueImage(image, 120 - SceneRenderer.getImage(image).getWidth() / 2, y, 20, (byte) 0, 1);
	}

	/** The soft-key labels: confirm bottom-left, back bottom-right. */
	private static void drawSoftKeys(int depth) {
		SceneRenderer.queueText((byte) 4, "\u786e\u5b9a", MapScene.cameraX + 2, MapScene.cameraY + 318, Graphics.LEFT | Graphics.BOTTOM, 0xFFF7A9, depth);
		SceneRenderer.queueText((byte) 4, "\u8fd4\u56de", MapScene.cameraX + 238, MapScene.cameraY + 318, Graphics.RIGHT | Graphics.BOTTOM, 0xFFF7A9, depth);
	}

	private void drawChoice() {
		int h = 36 + dialogOptions.length * 22;
		int y = MapScene.cameraY + 300 - h;
		drawPanel(MapScene.cameraX + 10, y, 220, h, 9000);
		SceneRenderer.queueText((byte) 4, dialogTitle, MapScene.cameraX + 120, y + 6, Graphics.HCENTER | Graphics.TOP, dialogHighlighted ? 0xB00000 : 0, 9001);
		for (int i = 0; i < dialogOptions.length; i++) {
			if (i == dialogCursor) {
				SceneRenderer.queueRect((byte) 1, MapScene.cameraX + 20, y + 28 + i * 22, 200, 22, true, 20, 0xFFFFFF, 9001);
			}
			SceneRenderer.queueText((byte) 4, dialogOptions[i], MapScene.cameraX + 120, y + 30 + i * 22, Graphics.HCENTER | Graphics.TOP, 0, 9002);
		}
	}

	private void drawPage() {
		Object[] page = (Object[]) pages.elementAt(0);
		String[] lines = (String[]) page[1];
		if (page[0] == null) {
			drawPanel(MapScene.cameraX + 20, MapScene.cameraY + 130, 200, 12 + lines.length * 20, 9000);
			drawLines(lines, 142, 9001);
			return;
		}
		int y = MapScene.cameraY + 220;
		int portrait = ((Integer) page[2]).intValue();
		boolean right = ((Integer) page[3]).intValue() != 0;
		if (portrait >= 0 && portrait <= 2) {
			SceneRenderer.queueImage(GameMain.findItemIndex("head" + portrait), MapScene.cameraX + (right ? 170 : 0), y, 36, (byte) (right ? 1 : 0), 9000);
		}
		drawPanel(MapScene.cameraX + 2, y, 236, 96, 9001);
		SceneRenderer.queueText((byte) 4, (String) page[0], MapScene.cameraX + 10, y + 4, Graphics.LEFT | Graphics.TOP, 0xB00000, 9002);
		for (int i = 0; i < lines.length; i++) {
			SceneRenderer.queueText((byte) 4, lines[i], MapScene.cameraX + 10, y + 26 + i * 22, Graphics.LEFT | Graphics.TOP, 0, 9002);
		}
	}

	/** Centred lines from screen row y, 20 px apart. */
	private static void drawLines(String[] lines, int y, int depth) {
		for (int i = 0; i < lines.length; i++) {
			SceneRenderer.queueText((byte) 4, lines[i], MapScene.cameraX + 120, MapScene.cameraY + y + i * 20, Graphics.HCENTER | Graphics.TOP, 0, depth);
		}
	}

	protected void keyPressed(int key) {
		boolean confirm = key == -5 || key == -6 || key == 53;
		if (!popups.isEmpty()) {
			if (confirm) {
				popups.removeElementAt(0);
			}
			return;
		}
		switch (state) {
			case 0:
				if (key == -1 || key == 50) {
					listIndex = (listIndex + titleItems.length - 1) % titleItems.length;
				} else if (key == -2 || key == 56) {
					listIndex = (listIndex + 1) % titleItems.length;
				} else if (confirm) {
					selectTitleItem();
				}
				break;
			case 7:
				if (MapScene.messageActive) {
					if (key == -6) {
						paused = true;
					}
				} else if (key == -5 || key == 53) {
					escPressed = true;
				} else if (key == 48 && flagSaved) {
					if (GameMain.bossMode) {
						GameMain.resetPlayer();
						GameMain.bossMode = false;
					} else {
						GameMain.setPlayerAttack();
						GameMain.bossMode = true;
					}
				} else {
					GameMain.actActiveNpc(key);
				}
				break;
			case 11:
				if (confirm) {
					saveGame();
					changeState((byte) 7);
				} else if (key == -7) {
					changeState((byte) 7);
				}
				break;
			case 18:
				game.menu.handleKey(key);
				break;
			case 24:
				if (key == -1 || key == 50) {
					dialogCursor = (byte) ((dialogCursor + dialogOptions.length - 1) % dialogOptions.length);
				} else if (key == -2 || key == 56) {
					dialogCursor = (byte) ((dialogCursor + 1) % dialogOptions.length);
				} else if (confirm) {
					listIndex = dialogCursor;
					changeState((byte) 7);
				}
				break;
			case 40:
				if (confirm) {
					pages.removeElementAt(0);
					if (pages.isEmpty()) {
						changeState(backState);
					}
				}
				break;
			case 45:
				if (key == -1 || key == 50) {
					listIndex = (listIndex + 3) % 4;
				} else if (key == -2 || key == 56) {
					listIndex = (listIndex + 1) % 4;
				} else if (confirm) {
					GameMIDlet.instance.openDownloadPage(listIndex);
				} else if (key == -7) {
					openTitle();
				}
				break;
			case 99:
				payScreen.handleKey(key);
				break;
			case 100:
				if (confirm) {
					changeState((byte) 7);
				}
				break;
		}
	}

	protected void keyReleased(int key) {
		if (state == 7) {
			GameMain.updateActiveNpc();
		}
	}

	protected void hideNotify() {
		SoundPlayer.pauseTrack();
	}

	protected void showNotify() {
		SoundPlayer.resumeTrack();
	}

	/**
	 * Switches screens. 98 goes back to the screen the pay page was opened from; every load
	 * through 13 reloads the scene, so the return from a battle puts the player back in it.
	 */
	static void changeState(byte s) {
		if (s == 98) {
			s = payReturn;
		}
		if (s == 13) {
			GameMain.pendingExit = true;
		}
		state = s;
	}

	/** Opens the pay page of the pay point with this type code. */
	static void showItem(int typeCode) {
		payReturn = state;
		instance.payScreen.selectItem(PayPointSender.findItemIndex(typeCode));
	}

	/** Starts a fade: in after loading, out before it. */
	static void setFadeIn(boolean in) {
		fadeIn = in;
		animTimer = FADE_TICKS;
	}

	/** The flashing screen of the script's screenFlash. */
	static void playTransition() {
		SceneRenderer.queueColorBlock(MapScene.cameraX, MapScene.cameraY, 240, 320, frameTick % 2 == 0 ? 0x80FFFFFF : 0x40FFFFFF, 0);
	}

	/** A popup over the current screen; the next confirm key closes it. */
	static void showMessage(String[] lines) {
		popups.addElement(lines);
	}

	/** A modal message: the screen waits until it is closed, then goes back. */
	static void openMessage(String[] lines) {
		openPage(new Object[] { null, lines });
	}

	/** A modal text box with the speaker's name and portrait, in pages of three lines. */
	static void openDialog(int head, byte side, String name, String text, boolean battle) {
		String[] lines = wrapText(text, 11);
		for (int i = 0; i < lines.length; i += 3) {
			String[] page = new String[Math.min(3, lines.length - i)];
			System.arraycopy(lines, i, page, 0, page.length);
			openPage(new Object[] { name, page, new Integer(head), new Integer(side) });
		}
	}

	private static void openPage(Object[] page) {
		if (state != 40) {
			backState = state;
			state = 40;
		}
		pages.addElement(page);
	}

	/** Breaks text into lines of at most charsPerLine characters, and at each newline. */
	static String[] wrapText(String text, int charsPerLine) {
		Vector lines = new Vector();
		String[] parts = ScriptInterpreter.split(text, "\n");
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			do {
				int end = Math.min(charsPerLine, part.length());
				lines.addElement(part.substring(0, end));
				part = part.substring(end);
			} while (part.length() > 0);
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** A framed box. */
	static void drawPanel(int x, int y, int w, int h, int depth) {
		SceneRenderer.queueRect((byte) 1, x, y, w, h, true, 20, 0x6B3322, depth);
		SceneRenderer.queueRect((byte) 1, x + 2, y + 2, w - 4, h - 4, true, 20, 0xE5D56F, depth);
	}

	static void drawSelector(int y, int mode, int depth) {
	}

	void drawBox(int x, int y, int w, int h, int frame, int fill, int depth) {
		SceneRenderer.queueRect((byte) 1, x, y, w, h, true, 20, frame, depth);
		SceneRenderer.queueRect((byte) 1, x + 2, y + 2, w - 4, h - 4, true, 20, fill, depth);
	}

	/** True when a saved game exists. */
	static boolean hasSave() {
		return overlayState != 0;
	}

	/**
	 * Writes the game to the record store "save": gold, bag, party, each role, the event flags,
	 * the scene, the player's place and facing, the quest-log entry and unlockStage.
	 */
	private static void saveGame() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(GameMain.gold);
			for (int i = 0; i < GameMain.bag.length; i++) {
				out.write(GameMain.bag[i]);
			}
			out.writeByte(GameMain.party.length);
			out.write(GameMain.party);
			for (int i = 0; i < GameMain.roles.length; i++) {
				Sprite2 role = GameMain.roles[i];
				out.writeByte(role.kind);
				out.writeByte(role.level);
				out.writeInt(role.damage);
				out.writeInt(role.health);
				out.writeShort(role.minPower);
				out.writeShort(role.minSpecial);
				if (role.extraData == null) {
					out.writeByte(0);
				} else {
					out.writeByte(role.extraData.length);
					out.write(role.extraData);
				}
				for (int j = 0; j < role.grid.length; j++) {
					out.write(role.grid[j]);
				}
			}
			out.write(SceneLoader.buffer);
			out.write(GameMain.buffer);
			Sprite player = GameMain.npcs[GameMain.spriteIndex];
			out.writeByte(GameMain.difficulty);
			out.writeShort(player.posX);
			out.writeShort(player.posY);
			out.writeByte(player.facing);
			out.writeShort(gold);
			out.writeByte(unlockStage);
			writeRecord("save", bytes.toByteArray());
			overlayState = 1;
			showMessage(new String[] { "\u4fdd\u5b58\u6210\u529f" });
		} catch (Exception e) {
			e.printStackTrace();
			showMessage(new String[] { "\u4fdd\u5b58\u5931\u8d25" });
		}
	}

	/** Restores the saved game and enters its scene at the saved place. */
	private void loadGame() {
		DataInputStream in = readRecord("save");
		try {
			game.resetState();
			GameMain.gold = in.readInt();
			for (int i = 0; i < GameMain.bag.length; i++) {
				in.readFully(GameMain.bag[i]);
			}
			GameMain.party = new byte[in.readByte()];
			in.readFully(GameMain.party);
			for (int i = 0; i < GameMain.roles.length; i++) {
				Sprite2 role = GameMain.roles[i];
				role.setKind(in.readByte());
				role.level = in.readByte();
				role.damage = in.readInt();
				role.health = in.readInt();
				role.minPower = in.readShort();
				role.minSpecial = in.readShort();
				role.extraData = null;
				int skills = in.readByte();
				if (skills > 0) {
					role.extraData = new byte[skills];
					in.readFully(role.extraData);
				}
				for (int j = 0; j < role.grid.length; j++) {
					in.readFully(role.grid[j]);
				}
			}
			in.readFully(SceneLoader.buffer);
			in.readFully(GameMain.buffer);
			int scene = in.readByte();
			GameMain.setSpawn(in.readShort(), in.readShort(), in.readByte(), true);
			gold = in.readShort();
			unlockStage = in.readByte();
			GameMain.enterLevel(scene);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Reads back the pay points' record that saveFlag writes, and notes whether a save exists. */
	private static void loadFlag() {
		DataInputStream in = readRecord("flag");
		if (in != null) {
			try {
				in.readFully(PayPointSender.smsCounts);
				flagSaved = in.readBoolean();
				busyTimer = in.readInt();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (readRecord("save") != null) {
			overlayState = 1;
		}
	}

	/** The record store's only record, or null when there is none. */
	private static DataInputStream readRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return new DataInputStream(new ByteArrayInputStream(data));
		} catch (Exception e) {
			return null;
		}
	}

	/** Writes the record store's only record. */
	private static void writeRecord(String name, byte[] data) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		if (store.getNumRecords() == 0) {
			store.addRecord(data, 0, data.length);
		} else {
			store.setRecord(1, data, 0, data.length);
		}
		store.closeRecordStore();
	}

	static int specialCost(int tier) {
		return 0;
	}

	static int findSpecial(int tier) {
		return -1;
	}

	/** Writes the pay points' state to the record store "flag", read back at the next start. */
	static void saveFlag() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.write(PayPointSender.smsCounts);
			out.writeBoolean(flagSaved);
			out.writeInt(busyTimer);
			writeRecord("flag", bytes.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void buildEquipIndex() {
	}

	void setShopItems(byte[] itemIds) {
	}

	void drawTitle(String title) {
	}

	void drawUnitIcons(Sprite2 unit, int x, int y, int index, int depth) {
	}

	void drawBagGrid(int x, int y, byte[][] slots, int depth) {
	}

	void drawFramePanel(Sprite2 unit, int x, int y, int depth) {
	}

	void drawSlotPanel(Sprite2 unit, int x, int y, int depth) {
	}

	void drawItemGrid(int x, int y, byte[][] slots, int depth) {
	}

	void drawBuyDialog(int x, int y, int depth) {
	}
}
