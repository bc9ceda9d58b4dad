/*
 * Drives one game through battle tests whose NAME_ASCENDING order is required, because each test
 * starts from the screen and position the previous one left. Tests a to d run inside one sparring
 * battle with the fighter, e flees the roaming monster, and f walks back to lose a new sparring.
 * The helpers read and set game fields through Emu by path and press keys on the battle menu.
 * Before each command they wait for battle state 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles: the fighter (NPC 5, initEmy + setBattle) and the roaming monster of data/b1.bin. The
 * master (NPC 7) first teaches the skills. Enemy health is set through Emu to make fights long or
 * short; every action goes through the battle menu's keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	@BeforeClass
	public static void newGameWithSkillsBesideTheFighter() {
		Emu.newGame();
		// Walking up 7 from the start tile reaches the tile below the NPC at column 2. After that
		// talk, 12 tiles right and a tap up leave the player facing the NPC at column 14.
		Emu.faceNpcAbove(2);
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> Emu.state() == 40, 2000);
		Emu.confirmUntilMap();
		Emu.walk(Emu.RIGHT, 12);
		Emu.key(Emu.UP);
	}

	/** The battle's own state: 2 is the command menu. */
	static int battleState() {
		return Emu.getInt("GameMain", "instance.menu.state");
	}

	static int enemyHealth() {
		return Emu.getInt("BattleController", "enemies.0.health");
	}

	static void waitForMenu() {
		Emu.waitFor(() -> Emu.state() == 18 && battleState() == 2, 20000);
		Emu.frames(2);
	}

	static void setEnemyHealth(int health) {
		// maxHealth is kept at least 1 even when health is set to 0 or below.
		Emu.set("BattleController", "enemies.0.maxHealth", Math.max(health, 1));
		Emu.set("BattleController", "enemies.0.health", health);
	}

	/** How many of the item the bag holds. */
	static int inBag(int itemId) {
		int n = 0;
		for (byte[] row : (byte[][]) Emu.get("GameMain", "bag")) {
			// Column 0 of a slot is its count and column 2 its item id. Empty slots add nothing,
			// and the same item in several slots is summed.
			n += row[0] != 0 && row[2] == itemId ? row[0] : 0;
		}
		return n;
	}

	/** Talks to the fighter, takes his sparring and confirms his words at its start. */
	static void fightTheFighter() {
		startTheSparring();
		Emu.key(Emu.FIRE);
		waitForMenu();
	}

	static void startTheSparring() {
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> Emu.state() == 24, 2000);
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> Emu.state() == 40, 5000);
	}

	/** Attacks (menu entry 0, then the first living enemy) turn after turn, as one may miss, until done. */
	static void attackUntil(BooleanSupplier done) {
		// Each pass waits for the menu or for done, then the two FIREs choose the attack and the
		// target. If done still fails after 10 turns, the last waitFor fails the test after 20 s.
		for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
			Emu.waitFor(() -> done.getAsBoolean() || Emu.state() == 18 && battleState() == 2, 20000);
			if (!done.getAsBoolean()) {
				Emu.frames(2);
				Emu.key(Emu.FIRE);
				Emu.key(Emu.FIRE);
			}
		}
		Emu.waitFor(done, 20000);
	}

	/** The scene's battleEvent: stopBattle true, the fighter's words over the battle, which waits until they close. */
	@Test
	public void a_sparringScriptShowsTextOverTheWaitingBattle() throws Exception {
		startTheSparring();
		// The cursor stays the same over 15 frames, paused is true and battle state is 0, so the
		// battle does not advance while the words are open.
		int intro = Emu.getInt("BattleController", "cursor");
		Emu.frames(15);
		assertTrue((Boolean) Emu.get("BattleController", "paused"));
		assertEquals(0, battleState());
		assertEquals(intro, Emu.getInt("BattleController", "cursor"));
		File png = new File("target/battle-text.png");
		Emu.screenshot(png);
		BufferedImage shot = ImageIO.read(png);
		// A pixel near the bottom of the 240x320 screenshot must be 0xE5D56F once the alpha byte
		// is masked off.
		assertEquals(0xE5D56F, shot.getRGB(120, 300) & 0xFFFFFF);
		Emu.key(Emu.FIRE);
		waitForMenu();
		assertFalse((Boolean) Emu.get("BattleController", "paused"));
	}

	@Test
	public void b_battleShopSellsAtPriceRate200() {
		// Three RIGHTs move to menu entry 3, whose FIRE sets priceRate to 200 for the battle's
		// shop.
		Emu.key(Emu.RIGHT);
		Emu.key(Emu.RIGHT);
		Emu.key(Emu.RIGHT);
		Emu.key(Emu.FIRE);
		assertEquals(200, Emu.getInt("GameCanvas", "priceRate"));
		Emu.key(Emu.FIRE);
		Emu.key(Emu.UP);
		Emu.key(Emu.FIRE);
		Emu.frames(2);
		assertEquals(12, battleState());
		// Worked numbers: 350 less 2 × 20 × 2 = 80 leaves 270, and the bag then holds two of item
		// 1. After SOFT_RIGHT the rate is back at 100.
		assertEquals(350 - 2 * 20 * 2, Emu.getInt("GameMain", "gold"));
		assertEquals(2, inBag(1));
		Emu.key(Emu.SOFT_RIGHT);
		assertEquals(100, Emu.getInt("GameCanvas", "priceRate"));
	}

	@Test
	public void c_attackSkillItemAndAutoEachAct() {
		// 5000 health keeps the enemy alive through the attack, skill, item and auto turns below.
		setEnemyHealth(5000);
		attackUntil(() -> enemyHealth() < 5000);
		waitForMenu();

		int health = enemyHealth();
		int mana = Emu.getInt("GameMain", "roles.0.mana");
		// RIGHT and FIRE open the skill list, DOWN takes its second skill and the last FIRE
		// confirms the target. The cast costs 10 mana.
		Emu.key(Emu.RIGHT);
		Emu.key(Emu.FIRE);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> enemyHealth() < health, 5000);
		assertEquals(mana - 10, Emu.getInt("GameMain", "roles.0.mana"));
		waitForMenu();

		// Health is lowered to 100 so the item's healing shows as a rise to at least 150. The
		// count of item 1 falls from 2 to 1.
		Emu.set("GameMain", "roles.0.health", 100);
		Emu.key(Emu.RIGHT);
		Emu.key(Emu.RIGHT);
		Emu.key(Emu.FIRE);
		Emu.key(Emu.FIRE);
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> Emu.getInt("GameMain", "roles.0.health") >= 150, 5000);
		assertEquals(1, inBag(1));
		waitForMenu();

		// Auto attacks turn after turn with no key, until '0' again.
		int before = enemyHealth();
		Emu.key('0');
		Emu.waitFor(() -> enemyHealth() < before, 5000);
		int once = enemyHealth();
		Emu.waitFor(() -> enemyHealth() < once, 10000);
		Emu.key('0');
		waitForMenu();
	}

	@Test
	public void d_wonBattleGivesGoldPointsAndDropThenReturnsWhereItBegan() {
		int gold = Emu.getInt("GameMain", "gold");
		int points = Emu.getInt("GameMain", "roles.0.points");
		int worthGold = Emu.getInt("BattleController", "enemies.0.goldReward");
		int worthPoints = Emu.getInt("BattleController", "enemies.0.points");
		setEnemyHealth(1);
		// With dropChance 100, exactly one of the eight listed items is expected in the bag.
		Emu.set("GameMain", "instance.menu.dropChance", 100);
		attackUntil(() -> battleState() == 11);
		// Six frames pass after state 11 before gold and points are read.
		Emu.frames(6);
		assertEquals(gold + worthGold, Emu.getInt("GameMain", "gold"));
		assertEquals(points + worthPoints, Emu.getInt("GameMain", "roles.0.points"));
		int drops = 0;
		for (int id : new int[] { 40, 52, 53, 54, 55, 56, 57, 58 }) {
			drops += inBag(id);
		}
		assertEquals(1, drops);
		Emu.key(Emu.FIRE);
		// Back on the map where it began, the first points' hint shows, then the fighter's
		// follow-up event reads battleResult 1 and pays 100.
		Emu.waitFor(() -> Emu.state() == 100, 20000);
		assertEquals(224, Emu.getInt("GameMain", "npcs.0.posX"));
		assertEquals(224, Emu.getInt("GameMain", "npcs.0.posY"));
		assertEquals(1, Emu.getInt("BattleController", "result"));
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> Emu.state() == 40, 2000);
		Emu.confirmUntilMap();
		assertEquals(gold + worthGold + 100, Emu.getInt("GameMain", "gold"));
	}

	@Test
	public void e_touchingTheMonsterStartsABattleThatCanBeFled() {
		Emu.walk(Emu.RIGHT, 1);
		Emu.walk(Emu.DOWN, 10);
		Emu.press(Emu.DOWN);
		// DOWN is held rather than tapped, so the player keeps pushing into the monster until a
		// screen other than the map (7) takes over.
		Emu.waitFor(() -> Emu.state() != 7, 5000);
		Emu.release(Emu.DOWN);
		waitForMenu();
		int x = Emu.getInt("GameMain", "spawnX"), y = Emu.getInt("GameMain", "spawnY");
		// Fleeing is tried for up to 20 turns. Four RIGHTs pick menu entry 4, then the loop waits
		// for the menu to be left and for the next menu or the battle's end, and FIRE closes what
		// shows.
		for (int i = 0; i < 20 && Emu.state() == 18; i++) {
			waitForMenu();
			for (int k = 0; k < 4; k++) {
				Emu.key(Emu.RIGHT);
			}
			Emu.key(Emu.FIRE);
			Emu.waitFor(() -> Emu.state() != 18 || battleState() != 2, 5000);
			Emu.waitFor(() -> Emu.state() != 18 || battleState() == 2, 20000);
			Emu.key(Emu.FIRE);
		}
		Emu.waitFor(() -> Emu.state() == 7, 20000);
		assertEquals(x, Emu.getInt("GameMain", "npcs.0.posX"));
		assertEquals(y, Emu.getInt("GameMain", "npcs.0.posY"));
		// 60 more frames on the map show no new battle starts at once on the spawn tile.
		Emu.frames(60);
		assertEquals(7, Emu.state());
	}

	@Test
	public void f_lostBattleReturnsWithBattleResult0() {
		Emu.walk(Emu.UP, 11);
		Emu.walk(Emu.LEFT, 1);
		Emu.key(Emu.UP);
		fightTheFighter();
		setEnemyHealth(5000);
		// Health 1 against 5000 makes the party lose. attackUntil returns once the battle screen
		// closes.
		Emu.set("GameMain", "roles.0.health", 1);
		attackUntil(() -> Emu.state() != 18);
		Emu.waitFor(() -> Emu.state() == 40, 20000);
		assertEquals(0, Emu.getInt("BattleController", "result"));
		assertEquals(224, Emu.getInt("GameMain", "npcs.0.posX"));
		Emu.confirmUntilMap();
		// After the words, health is back at its maximum.
		assertEquals(Emu.getInt("GameMain", "roles.0.maxHealth"), Emu.getInt("GameMain", "roles.0.health"));
	}
}
