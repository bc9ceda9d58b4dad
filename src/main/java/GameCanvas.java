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
 * once, then draws SceneRenderer's queue sorted by depth. Screens: 0 title, 7 map, 11 save, 13
 * loading, 18 battle, 19 battle start, 20 game menu, 24 choice dialog, 32 map shop: sell, 33 its
 * quantity dialog, 34 map shop: buy, 35 its quantity dialog, 40 modal message or dialog, 45 more
 * games, 99 pay page, 100 first points hint.
 */
public final class GameCanvas extends Canvas {
	static GameCanvas instance;
	static byte state;
	static int frameTick;
	/** While positive, a fade runs and map scripts wait. */
	static int animTimer;
	static int lineHeight;
	/** The map's OK key, true for the tick after it is pressed. */
	static boolean okPressed;
	/** Fast-forward of a CG, set by the left soft key. */
	static boolean fastForward;
	static String dialogTitle;
	static String[] dialogOptions;
	static byte dialogCursor;
	static boolean dialogHighlighted;
	/** The option chosen in the last choice dialog (script value choice); the title's cursor too. */
	static int listIndex;
	static byte subState;
	static String messageText;
	static byte pageIndex;
	static byte pageCount;
	static int priceRate = 100;
	static int iceCharges;
	static boolean iceActive;
	/** The number of unlocked game-menu functions (script setFunctionMax). */
	static byte unlockStage;
	static byte menuMode;
	static boolean storyFlag;
	/** 0 while the game has never been saved. */
	static int saveState;
	/** The quest-log entry (script addLog), an index into LookupTables.taskTexts. */
	static short questLog;
	static byte itemCount;
	static boolean flagSaved;
	static int busyTimer;

	byte cursor2;
	byte selectedSlot;
	byte itemCursor;
	byte columns = 6;
	byte[] gridRows;
	byte[][] gridItems;
	boolean slotFilled;
	byte[][] shopSlots;
	byte buyQuantity;
	byte gridMode;
	boolean confirmed;

	private static final int FADE_TICKS = 8;
	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private static boolean fadeIn;
	private static boolean loading;
	/** The screen a modal message or dialog returns to, and the one the pay page returns to. */
	private static byte backState;
	static byte payReturn;
	/** Queued modal pages, each {String speaker, String[] lines, Integer portrait, Integer side}. */
	private static Vector pages = new Vector();
	/** Queued popups of showMessage; the first is shown. */
	private static Vector popups = new Vector();
	private static String[] titleItems;
	/** The game menu's page (0 status, 1 equipment, 2 skills, 3 items, 4 quest log) and its row. */
	private static int menuPage;
	private static int menuRow;
	private static final String[] MENU_PAGES = { "\u72b6\u6001", "\u88c5\u5907", "\u6280\u80fd", "\u7269\u54c1", "\u4efb\u52a1" };
	/**
	 * The map's roaming monsters while a battle runs. The scene reloads after it and would put
	 * them back at their start, beside the player; kept, the one touched sleeps first (its states 3, 4).
	 */
	private static short[][] battleMonsters;
	private static final String[] SELECTOR_LABELS = { "\u5546\u5e97", "\u7269\u54c1", "\u51fa\u552e" };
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
				okPressed = false;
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
				battleMonsters = game.monsters;
				game.enterBattle();
				MapScene.resetCamera(0, 0);
				game.menu.setState((byte) 0);
				changeState((byte) 18);
				break;
			case 18:
				game.menu.update();
				if (state == 18) {
					SceneLoader.updateBattleEvents();
				}
				if (state == 18) {
					game.menu.draw();
					EffectQueue.drawQueue();
				}
				if (confirmed) {
					confirmed = false;
					buy();
					game.menu.setState((byte) 12);
				}
				break;
			case 20:
				drawMenu();
				break;
			case 24:
				drawMapUnder(g);
				drawChoice();
				break;
			case 32:
			case 33:
				drawMapUnder(g);
				buildItemGrid();
				drawBagGrid(MapScene.cameraX + 32, MapScene.cameraY + 58, gridItems, 9000);
				drawSelector(MapScene.cameraY + 61, 2, 9000);
				if (state == 33) {
					drawBuyDialog(MapScene.cameraX, MapScene.cameraY, 9010);
				}
				break;
			case 34:
			case 35:
				drawMapUnder(g);
				drawItemGrid(MapScene.cameraX, MapScene.cameraY, shopSlots, 9000);
				if (state == 35) {
					drawBuyDialog(MapScene.cameraX, MapScene.cameraY, 9010);
				}
				break;
			case 40:
				if (backState == 18) {
					game.menu.draw();
				}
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

	/** The map under a screen entered from it (a message only when it came from the map): drawn, not updated. */
	private void drawMapUnder(Graphics g) {
		if ((state != 40 || backState == 7) && GameMain.npcs != null) {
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
			if (battleMonsters != null) {
				game.monsters = battleMonsters;
				battleMonsters = null;
			}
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
			GameMain.enterLevel(GameMain.sceneId);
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

	/** Shows a page of the game menu; the party pages open on the member findTargetIndex picks. */
	private void openMenuPage(int page) {
		menuPage = page;
		menuRow = 0;
		if (page < 3) {
			game.findTargetIndex(page);
			int[][] rows = menuRows();
			while (menuRow < rows.length - 1 && rows[menuRow][0] < GameMain.selectedIndex) {
				menuRow++;
			}
		}
		state = 20;
	}

	/**
	 * The rows of the menu page, each {party position, slot}: one a member on the status page,
	 * its equipment slots, its skills (positions in extraData), or the bag's rows for the
	 * selected member.
	 */
	private static int[][] menuRows() {
		Vector rows = new Vector();
		for (int m = 0; m < GameMain.party.length; m++) {
			Sprite2 role = GameMain.roles[GameMain.party[m]];
			int count = menuPage == 0 ? 1 : menuPage == 1 ? role.grid.length : menuPage == 2 && role.extraData != null ? role.extraData.length : 0;
			for (int i = 0; i < count; i++) {
				rows.addElement(new int[] { m, i });
			}
		}
		for (int i = 0; menuPage == 3 && i < GameMain.bag.length; i++) {
			if (GameMain.bag[i][0] != 0) {
				rows.addElement(new int[] { GameMain.selectedIndex, i });
			}
		}
		int[][] result = new int[rows.size()][];
		rows.copyInto(result);
		return result;
	}

	/** The lines a menu row shows. */
	private static String[] menuRowText(int[] row) {
		Sprite2 role = GameMain.roles[GameMain.party[row[0]]];
		switch (menuPage) {
			case 0:
				String grid = "";
				for (int i = 0; i < role.grid.length; i++) {
					grid += GameMain.equips[role.grid[i][0]].name + "+" + role.grid[i][1] + " ";
				}
				return new String[] { role.name + " " + role.level + "\u7ea7" + (GameMain.canLevelUp(role) ? " \u53ef\u5347\u7ea7" : ""),
						"HP " + role.health + "/" + role.maxHealth + " MP " + role.mana + "/" + role.maxMana,
						"\u6c14 " + role.qi + "/" + role.maxQi + " \u4fee\u4e3a " + role.points + "/" + role.nextLevelPoints, grid };
			case 1:
				int tier = role.grid[row[1]][1];
				return new String[] { role.name + " " + GameMain.equips[role.grid[row[1]][0]].name + "+" + tier + " \u9700" + upgradeCost(tier) + (tier < 5 ? " " + GameMain.items[19 + tier].text : "") };
			case 2:
				SpriteDef skill = GameMain.skills[role.extraData[row[1]]];
				return new String[] { role.name + " " + skill.name + (skill.rageCost != 0 ? " \u9700" + skill.rageCost : "") };
			default:
				int id = GameMain.bag[row[1]][2];
				return new String[] { GameMain.items[id].text + " x" + GameMain.bag[row[1]][0] + " " + GameMain.describeItemEffect(id) };
		}
	}

	private void drawMenu() {
		int x = MapScene.cameraX;
		int y = MapScene.cameraY;
		drawPanel(x, y, 240, 320, 9000);
		for (int i = 0; i < MENU_PAGES.length; i++) {
			if (i == menuPage) {
				SceneRenderer.queueRect((byte) 1, x + 5 + i * 46, y + 5, 46, 24, true, 20, 0xFFFFFF, 9001);
			}
			SceneRenderer.queueText((byte) 4, MENU_PAGES[i], x + 28 + i * 46, y + 8, Graphics.HCENTER | Graphics.TOP, 0, 9002);
		}
		int top = y + 36;
		if (menuPage == 3) {
			Sprite2 role = GameMain.roles[GameMain.party[GameMain.selectedIndex]];
			SceneRenderer.queueText((byte) 4, "\u5bf9\u8c61\uff1a" + role.name + " HP " + role.health + "/" + role.maxHealth, x + 10, top, Graphics.LEFT | Graphics.TOP, 0xB00000, 9002);
			top += 24;
		}
		String[][] texts;
		if (menuPage == 4) {
			texts = new String[][] { wrapText(LookupTables.taskTexts[questLog], 11) };
		} else {
			int[][] rows = menuRows();
			texts = new String[rows.length][];
			for (int i = 0; i < rows.length; i++) {
				texts[i] = menuRowText(rows[i]);
			}
		}
		for (int i = 0; i < texts.length; i++) {
			if (i == menuRow && menuPage != 4) {
				SceneRenderer.queueRect((byte) 1, x + 6, top - 2, 228, texts[i].length * 20 + 2, true, 20, 0xFFFFFF, 9001);
			}
			for (int j = 0; j < texts[i].length; j++) {
				SceneRenderer.queueText((byte) 4, texts[i][j], x + 10, top, Graphics.LEFT | Graphics.TOP, 0, 9002);
				top += 20;
			}
			top += 4;
		}
		if (texts.length == 0) {
			SceneRenderer.queueText((byte) 4, "\u65e0", x + 10, top, Graphics.LEFT | Graphics.TOP, 0, 9002);
		}
		SceneRenderer.queueText((byte) 4, "\u786e\u5b9a", x + 6, y + 316, Graphics.LEFT | Graphics.BOTTOM, 0, 9002);
		SceneRenderer.queueText((byte) 4, "\u8fd4\u56de", x + 234, y + 316, Graphics.RIGHT | Graphics.BOTTOM, 0, 9002);
	}

	/** Game menu keys: left/right the page, up/down the row, confirm acts on the row, back to the map. */
	private void menuKey(int key, boolean confirm) {
		int[][] rows = menuRows();
		menuRow = Math.max(0, Math.min(menuRow, rows.length - 1));
		if (key == -7) {
			changeState((byte) 7);
		} else if (key == -3 || key == 52) {
			openMenuPage((menuPage + MENU_PAGES.length - 1) % MENU_PAGES.length);
		} else if (key == -4 || key == 54) {
			openMenuPage((menuPage + 1) % MENU_PAGES.length);
		} else if (key == -1 || key == 50 || key == -2 || key == 56) {
			menuRow = Math.max(0, Math.min(menuRow + (key == -1 || key == 50 ? -1 : 1), rows.length - 1));
			if (menuPage < 3 && menuRow < rows.length) {
				GameMain.selectedIndex = (byte) rows[menuRow][0];
			}
		} else if (confirm && menuRow < rows.length) {
			String refusal = menuAction(rows[menuRow]);
			if (refusal != null) {
				showMessage(new String[] { refusal });
			}
		}
	}

	/**
	 * Acts on a menu row: a level-up (as BattleController.levelUpStep), an equipment upgrade (as
	 * the script's equipUp), a skill upgrade to the next of its family, or an item used on the
	 * selected member. Returns the refusal, or null when done.
	 */
	private static String menuAction(int[] row) {
		Sprite2 role = GameMain.roles[GameMain.party[row[0]]];
		switch (menuPage) {
			case 0:
				if (!GameMain.canLevelUp(role) || role.level >= Sprite2.maxLevel) {
					return "\u6761\u4ef6\u4e0d\u8db3";
				}
				role.points -= role.nextLevelPoints;
				role.level++;
				role.initStats();
				role.health = role.maxHealth;
				role.mana = role.maxMana;
				return null;
			case 1:
				int tier = role.grid[row[1]][1];
				int stone = findUpgradeStone(tier);
				if (unlockStage < 1) {
					return "\u5c1a\u672a\u5f00\u542f";
				}
				if (role.points < upgradeCost(tier) || stone == -1) {
					return "\u6761\u4ef6\u4e0d\u8db3";
				}
				role.points -= upgradeCost(tier);
				GameMain.reduceBagItem(stone, 1, (byte) 0, false);
				role.grid[row[1]][1]++;
				role.initStats();
				return null;
			case 2:
				int cost = GameMain.skills[role.extraData[row[1]]].rageCost;
				if (unlockStage < 2) {
					return "\u5c1a\u672a\u5f00\u542f";
				}
				if (cost == 0 || role.points < cost) {
					return "\u6761\u4ef6\u4e0d\u8db3";
				}
				role.points -= cost;
				role.extraData[row[1]]++;
				role.initStats();
				return null;
			default:
				return useItem(row[1], role);
		}
	}

	/**
	 * Uses the bag row's item on the member as a battle item restores: flat healthValue HP and manaValue
	 * MP plus healthPercent/manaPercent of the maxima, then the cure cureType. Refused when nothing would
	 * change, as in battle.
	 */
	private static String useItem(int bagRow, Sprite2 role) {
		ActorData item = GameMain.items[GameMain.bag[bagRow][2]];
		if (item.useScene == 0 || (item.targetType == 5) != (role.health <= 0)) {
			return "\u65e0\u6cd5\u4f7f\u7528";
		}
		if ((role.health == role.maxHealth || item.healthValue == 0) && (role.mana == role.maxMana || item.manaValue == 0) && (item.healthValue != 0 || item.manaValue != 0)) {
			return "\u76ee\u6807\u72b6\u6001\u5df2\u6ee1";
		}
		GameMain.reduceBagItem(bagRow, 1, (byte) 0, false);
		role.health = Math.min(role.health + GameMain.calcScaled(item.healthPercent, role.maxHealth, item.healthValue), role.maxHealth);
		role.mana = (short) Math.min(role.mana + GameMain.calcScaled(item.manaPercent, role.maxMana, item.manaValue), role.maxMana);
		if (role.statusTimers != null) {
			GameMain.setRoleSlot(item.cureType, role);
		}
		return null;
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
						fastForward = true;
					}
				} else if (key == -5 || key == 53) {
					okPressed = true;
				} else if (key == -6 && SceneLoader.scriptReady) {
					openMenuPage(0);
				} else if (key == 48 && flagSaved) {
					if (GameMain.flightMode) {
						GameMain.resetPlayer();
						GameMain.flightMode = false;
					} else {
						GameMain.setFlightSprite();
						GameMain.flightMode = true;
					}
				} else if (key == 48) {
					showItem(4);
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
			case 20:
				menuKey(key, confirm);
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
			case 32:
			case 34:
				if (key == -7) {
					changeState((byte) 7);
				} else if (confirm) {
					if ((state == 32 ? gridItems : shopSlots)[cursor2][0] != 0) {
						buyQuantity = 1;
						gridMode = 0;
						state++;
					}
				} else {
					moveGridCursor(key);
				}
				break;
			case 33:
			case 35:
				// Up and down cycle the quantity from 1 to 9, or to the row's count when selling.
				int most = state == 33 ? Math.min(9, gridItems[cursor2][0]) : 9;
				if (key == -7 || confirm && gridMode == 1) {
					state--;
				} else if (confirm) {
					state--;
					if (state == 32) {
						sell();
					} else {
						buy();
					}
				} else if (key == -1 || key == 50) {
					buyQuantity = (byte) (buyQuantity >= most ? 1 : buyQuantity + 1);
				} else if (key == -2 || key == 56) {
					buyQuantity = (byte) (buyQuantity == 1 ? most : buyQuantity - 1);
				} else if (key == -3 || key == -4 || key == 52 || key == 54) {
					gridMode = (byte) (gridMode == 0 ? 1 : 0);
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
			GameMain.sceneQueued = true;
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

	/** The header strip of a grid panel at row y: the panel's name (mode 0 shop, 1 items, 2 sell) and the gold. */
	static void drawSelector(int y, int mode, int depth) {
		SceneRenderer.queueRect((byte) 1, MapScene.cameraX + 36, y, 168, 20, true, 20, 0x6B3322, depth + 1);
		SceneRenderer.queueText((byte) 4, SELECTOR_LABELS[mode], MapScene.cameraX + 42, y + 2, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, depth + 2);
		SceneRenderer.queueText((byte) 4, "\u91d1\u94b1 " + GameMain.gold, MapScene.cameraX + 198, y + 2, Graphics.RIGHT | Graphics.TOP, 0xFFFFFF, depth + 2);
	}

	/** A two-line frame, outer line in the frame colour, inner one in the other; the inside stays. */
	void drawBox(int x, int y, int w, int h, int frame, int fill, int depth) {
		SceneRenderer.queueRect((byte) 1, x, y, w - 1, h - 1, false, 20, frame, depth);
		SceneRenderer.queueRect((byte) 1, x + 1, y + 1, w - 3, h - 3, false, 20, fill, depth);
	}

	/** True when a saved game exists. */
	static boolean hasSave() {
		return saveState != 0;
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
				out.writeInt(role.points);
				out.writeInt(role.health);
				out.writeShort(role.mana);
				out.writeShort(role.qi);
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
			out.write(SceneLoader.eventFlags);
			out.write(GameMain.knownRecipes);
			Sprite player = GameMain.npcs[GameMain.spriteIndex];
			out.writeByte(GameMain.sceneId);
			out.writeShort(player.posX);
			out.writeShort(player.posY);
			out.writeByte(player.facing);
			out.writeShort(questLog);
			out.writeByte(unlockStage);
			writeRecord("save", bytes.toByteArray());
			saveState = 1;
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
				role.points = in.readInt();
				role.health = in.readInt();
				role.mana = in.readShort();
				role.qi = in.readShort();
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
			in.readFully(SceneLoader.eventFlags);
			in.readFully(GameMain.knownRecipes);
			int scene = in.readByte();
			GameMain.setSpawn(in.readShort(), in.readShort(), in.readByte(), true);
			questLog = in.readShort();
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
			saveState = 1;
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

	/** The points an equipment upgrade from this tier costs. */
	static int upgradeCost(int tier) {
		return 50 * (tier + 1);
	}

	/** The bag row holding the upgrade stone of this tier (item 19 + tier, tiers 0-4), or -1. */
	static int findUpgradeStone(int tier) {
		return tier < 5 ? GameMain.findBagSlot(19 + tier) : -1;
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

	/**
	 * Lists the bag rows the item grid shows: in battle those usable there, when selling those with
	 * a price. gridRows maps a grid slot to its GameMain.bag row, gridItems holds the rows.
	 */
	void buildItemGrid() {
		gridRows = new byte[GameMain.maxBags];
		gridItems = new byte[GameMain.maxBags][3];
		boolean selling = state == 32 || state == 33;
		int n = 0;
		for (int i = 0; i < GameMain.maxBags; i++) {
			byte[] row = GameMain.bag[i];
			if (row[0] != 0 && (selling ? GameMain.items[row[2]].buyPrice > 0 : GameMain.items[row[2]].useScene != 0)) {
				gridRows[n] = (byte) i;
				gridItems[n++] = row;
			}
		}
	}

	/**
	 * Fills shopSlots, the shop's slots, with rows {1, 1, item id} in the bag's form; item 0 (none) is
	 * left out, and the script's shopMax (itemCount), where set, bounds the list.
	 */
	void setShopItems(byte[] itemIds) {
		shopSlots = new byte[GameMain.maxBags][3];
		int n = 0;
		for (int i = 0; i < itemIds.length && (itemCount == 0 || n < itemCount); i++) {
			if (itemIds[i] != 0) {
				shopSlots[n++] = new byte[] { 1, 1, itemIds[i] };
			}
		}
	}

	/** An item's price in a shop, at priceRate percent. */
	private static int shopPrice(ActorData item) {
		return item.buyPrice * priceRate / 100;
	}

	/**
	 * Buys buyQuantity of the shop slot under the cursor at priceRate; with too little gold or a
	 * full bag it says so and buys nothing, and too little gold opens the money pay point (type 6).
	 */
	private void buy() {
		byte id = shopSlots[cursor2][2];
		int total = shopPrice(GameMain.items[id]) * buyQuantity;
		if (GameMain.gold < total) {
			showMessage(new String[] { "\u91d1\u94b1\u4e0d\u8db3" });
			showItem(6);
		} else if (!GameMain.hasFreeSlot(GameMain.bag)) {
			showMessage(new String[] { "\u5305\u88f9\u5df2\u7ecf\u6ee1\u4e86" });
		} else {
			GameMain.gold -= total;
			GameMain.addToBag(new byte[] { buyQuantity, 1, id }, GameMain.bag);
		}
	}

	/** Sells buyQuantity of the bag row under the cursor at the item's price. */
	private void sell() {
		int row = gridRows[cursor2];
		GameMain.gold += GameMain.items[GameMain.bag[row][2]].buyPrice * buyQuantity;
		GameMain.reduceBagItem(row, buyQuantity, (byte) 0, false);
	}

	/** The map shop's grid keys, as the battle shop's: arrows move cursor2 within the bag's size, '0' turns the description page. */
	private void moveGridCursor(int key) {
		int to = cursor2;
		if (key == -4 || key == 54) {
			to++;
		} else if (key == -3 || key == 52) {
			to--;
		} else if (key == -2 || key == 56) {
			to += columns;
		} else if (key == -1 || key == 50) {
			to -= columns;
		} else if (key == 48) {
			pageIndex = (byte) (pageIndex == pageCount - 1 ? 0 : pageIndex + 1);
			return;
		}
		if (to >= 0 && to < GameMain.maxBags) {
			cursor2 = (byte) to;
			pageIndex = 0;
		}
	}

	/** The battle's title strip at the top of the screen. */
	void drawTitle(String title) {
		drawPanel(MapScene.cameraX + 40, MapScene.cameraY + 8, 160, 26, 700);
		SceneRenderer.queueText((byte) 4, title, MapScene.cameraX + 120, MapScene.cameraY + 13, Graphics.HCENTER | Graphics.TOP, 0, 701);
	}

	/** An ally's name, health and mana in the bottom box; the acting ally's name in yellow. */
	void drawUnitIcons(Sprite2 unit, int x, int y, int index, int depth) {
		SceneRenderer.queueText((byte) 4, unit.name, x, y + 2, Graphics.LEFT | Graphics.TOP, game.menu.isSelected(index) ? 0xFFFF00 : 0xFFFFFF, depth);
		SceneRenderer.queueText((byte) 4, unit.health + "/" + unit.maxHealth, x, y + 20, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, depth);
		drawBar(x, y + 40, unit.health, unit.maxHealth, 0xD02020, depth);
		drawBar(x, y + 48, unit.mana, unit.maxMana, 0x2040D0, depth);
	}

	private static void drawBar(int x, int y, int value, int most, int color, int depth) {
		SceneRenderer.queueRect((byte) 1, x, y, 60, 5, true, 20, 0x333333, depth);
		if (most > 0) {
			SceneRenderer.queueRect((byte) 1, x, y, value * 60 / most, 5, true, 20, color, depth);
		}
	}

	/** The battle's item bag: the rows of slots (bag rows) in a grid, the one under cursor2 described below it. */
	void drawBagGrid(int x, int y, byte[][] slots, int depth) {
		drawPanel(x, y, 176, 244, depth);
		drawCells(x + 4, y + 24, slots, depth);
		byte[] row = slots[cursor2];
		if (row[0] != 0) {
			ActorData item = GameMain.items[row[2]];
			drawDescription(item.text + " x" + row[0], item.description, x, y + 204, depth);
		}
	}

	/** The unit's card: name, level, health and mana. */
	void drawFramePanel(Sprite2 unit, int x, int y, int depth) {
		drawPanel(x, y, 176, 46, depth);
		SceneRenderer.queueText((byte) 4, unit.name + " " + unit.level + "\u7ea7", x + 8, y + 4, Graphics.LEFT | Graphics.TOP, 0, depth + 1);
		SceneRenderer.queueText((byte) 4, "HP" + unit.health + "/" + unit.maxHealth + " MP" + unit.mana + "/" + unit.maxMana, x + 8, y + 24, Graphics.LEFT | Graphics.TOP, 0, depth + 1);
	}

	/**
	 * The unit's skills under its card, with their mana cost; selectedSlot is marked and described,
	 * and itemCursor becomes the number listed. Skills the unit cannot use now are grey.
	 */
	void drawSlotPanel(Sprite2 unit, int x, int y, int depth) {
		itemCursor = (byte) (unit.extraData == null ? 0 : unit.extraData.length);
		drawPanel(x, y + 50, 176, 194, depth);
		int first = Math.max(0, selectedSlot - 6);
		for (int i = first; i < itemCursor && i < first + 7; i++) {
			SpriteDef skill = GameMain.skills[unit.extraData[i]];
			int rowY = y + 56 + (i - first) * 20;
			if (i == selectedSlot) {
				SceneRenderer.queueRect((byte) 1, x + 4, rowY - 1, 168, 20, true, 20, 0xFFFFFF, depth + 1);
			}
			int color = GameMain.canUseSkillOn(unit, skill, true) ? 0 : 0x808080;
			SceneRenderer.queueText((byte) 4, skill.name, x + 8, rowY, Graphics.LEFT | Graphics.TOP, color, depth + 2);
			SceneRenderer.queueText((byte) 4, "MP" + skill.manaCost, x + 168, rowY, Graphics.RIGHT | Graphics.TOP, color, depth + 2);
		}
		if (selectedSlot < itemCursor) {
			SpriteDef skill = GameMain.skills[unit.extraData[selectedSlot]];
			drawDescription(skill.name, skill.description, x, y + 204, depth);
		}
	}

	/** The shop: its slots (shopSlots) in a grid under the gold, the one under cursor2 with its price at priceRate. */
	void drawItemGrid(int x, int y, byte[][] slots, int depth) {
		drawPanel(x + 32, y + 58, 176, 244, depth);
		drawSelector(y + 61, 0, depth);
		drawCells(x + 36, y + 82, slots, depth);
		byte[] row = slots[cursor2];
		if (row[0] != 0) {
			ActorData item = GameMain.items[row[2]];
			drawDescription(item.text + " " + shopPrice(item) + "\u4e24", item.description, x + 32, y + 262, depth);
		}
	}

	/** The quantity dialog over a shop grid: the item, quantity, total price, and confirm or cancel (gridMode). */
	void drawBuyDialog(int x, int y, int depth) {
		boolean selling = state == 33;
		ActorData item = GameMain.items[(selling ? gridItems : shopSlots)[cursor2][2]];
		int price = selling ? item.buyPrice : shopPrice(item);
		drawPanel(x + 50, y + 110, 140, 104, depth);
		SceneRenderer.queueText((byte) 4, item.text, x + 120, y + 116, Graphics.HCENTER | Graphics.TOP, 0, depth + 1);
		SceneRenderer.queueText((byte) 4, "\u6570\u91cf " + buyQuantity, x + 120, y + 138, Graphics.HCENTER | Graphics.TOP, 0, depth + 1);
		SceneRenderer.queueText((byte) 4, "\u603b\u4ef7 " + price * buyQuantity, x + 120, y + 160, Graphics.HCENTER | Graphics.TOP, 0, depth + 1);
		SceneRenderer.queueRect((byte) 1, x + 62 + gridMode * 60, y + 184, 56, 22, true, 20, 0xFFFFFF, depth + 1);
		SceneRenderer.queueText((byte) 4, "\u786e\u5b9a", x + 90, y + 186, Graphics.HCENTER | Graphics.TOP, 0, depth + 2);
		SceneRenderer.queueText((byte) 4, "\u53d6\u6d88", x + 150, y + 186, Graphics.HCENTER | Graphics.TOP, 0, depth + 2);
	}

	/** Cells of 28 x 22 px, columns wide: a filled slot shows the first two characters of its item's name; cursor2's is white. */
	private void drawCells(int x, int y, byte[][] slots, int depth) {
		for (int i = 0; i < slots.length; i++) {
			int cellX = x + i % columns * 28;
			int cellY = y + i / columns * 22;
			if (i == cursor2) {
				SceneRenderer.queueRect((byte) 1, cellX, cellY, 28, 22, true, 20, 0xFFFFFF, depth + 1);
			}
			SceneRenderer.queueRect((byte) 1, cellX, cellY, 28, 22, false, 20, 0x6B3322, depth + 1);
			if (slots[i][0] != 0) {
				String name = GameMain.items[slots[i][2]].text;
				SceneRenderer.queueText((byte) 4, name.substring(0, Math.min(2, name.length())), cellX + 14, cellY + 3, Graphics.HCENTER | Graphics.TOP, 0, depth + 2);
			}
		}
	}

	/**
	 * Two lines from row y of a 176 px panel: the heading, then page pageIndex of the description
	 * (one line of ten characters a page; pageCount becomes their number).
	 */
	private static void drawDescription(String heading, String text, int x, int y, int depth) {
		String[] pages = wrapText(text, 10);
		pageCount = (byte) Math.max(1, pages.length);
		SceneRenderer.queueText((byte) 4, heading, x + 8, y, Graphics.LEFT | Graphics.TOP, 0, depth + 1);
		if (pages.length > 0) {
			SceneRenderer.queueText((byte) 4, pages[pageIndex % pages.length], x + 8, y + 20, Graphics.LEFT | Graphics.TOP, 0x6B3322, depth + 1);
		}
	}
}
