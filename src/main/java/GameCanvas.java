import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
	static GameCanvas instance;
	static byte state;
	static int frameTick;
	static int animTimer;
	static int lineHeight;
	static boolean escPressed;
	static boolean paused;
	static String dialogTitle;
	static String[] dialogOptions;
	static byte dialogCursor;
	static boolean dialogHighlighted;
	static int listIndex;
	static byte subState;
	static String messageText;
	static byte pageIndex;
	static byte pageCount;
	static int priceRate = 100;
	static int mode;
	static boolean blinking;
	static byte unlockStage;
	static byte menuMode;
	static boolean storyFlag;
	static int overlayState;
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

	GameCanvas() {
		instance = this;
		setFullScreenMode(true);
	}

	protected void paint(Graphics g) {
	}

	static void changeState(byte s) {
		state = s;
	}

	static void showItem(int typeCode) {
	}

	static void setFadeIn(boolean in) {
	}

	static void playTransition() {
	}

	static void showMessage(String[] lines) {
	}

	static void openMessage(String[] lines) {
	}

	static void openDialog(int head, byte side, String name, String text, boolean battle) {
	}

	static String[] wrapText(String text, int charsPerLine) {
		return null;
	}

	static void drawPanel(int x, int y, int w, int h, int depth) {
	}

	static void drawSelector(int y, int mode, int depth) {
	}

	void drawBox(int x, int y, int w, int h, int frame, int fill, int depth) {
	}

	static int specialCost(int tier) {
		return 0;
	}

	static int findSpecial(int tier) {
		return -1;
	}

	static void saveFlag() {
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
