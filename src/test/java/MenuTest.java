import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game menu on the map's left soft key: upgrades refused until the master unlocks them, then
 * paid in points and a stone; level-ups until the points run short; a healing item; the quest log.
 * The elder gives 300 points, item 1 x3, skill 8 and quest-log entry 1 first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void newGameAndTheElder() {
		Emu.newGame();
		Emu.faceNpcAbove(4);
		Emu.talk();
		Emu.frames(3);
		if (Emu.state() == 100) {
			Emu.key(Emu.FIRE);
		}
		assertEquals(7, Emu.state());
	}


	static int role(String path) {
		return Emu.getInt("GameMain", "roles.0." + path);
	}


	/** Opens the menu and turns to the page, by left/right from the status page. */
	static void openPage(int key, int turns) {
		Emu.key(Emu.SOFT_LEFT);
		assertEquals(20, Emu.state());
		for (int i = 0; i < turns; i++) {
			Emu.key(key);
		}
	}

	@Test
	public void a_upgradesAreRefusedUntilUnlockedThenPaidInPointsAndAStone() throws Exception {
		openPage(Emu.RIGHT, 1);
		Emu.key(Emu.FIRE);
		Emu.key(Emu.FIRE);
		Emu.key(Emu.RIGHT);
		Emu.key(Emu.FIRE);
		Emu.key(Emu.FIRE);
		assertEquals(0, role("grid.0.1"));
		assertEquals(8, role("extraData.0"));
		assertEquals(300, role("points"));
		Emu.key(Emu.SOFT_RIGHT);
		Emu.walk(Emu.LEFT, 2);
		Emu.talk();
		assertEquals(19, Emu.getInt("GameMain", "bag.1.2"));
		openPage(Emu.RIGHT, 1);
		Emu.key(Emu.FIRE);
		assertEquals(1, role("grid.0.1"));
		assertEquals(-1, ((Number) Emu.call("GameMain", "findBagSlot", 19)).intValue());
		Emu.screenshot(new File("/tmp/menu-equipment.png"));
		Emu.key(Emu.RIGHT);
		Emu.key(Emu.FIRE);
		assertEquals(9, role("extraData.0"));
		assertEquals(300 - 50 - 50, role("points"));
		Emu.screenshot(new File("/tmp/menu-skills.png"));
		Emu.key(Emu.SOFT_RIGHT);
		assertEquals(7, Emu.state());
	}

	@Test
	public void b_levelUpsSpendThePointsUntilShortAndTheHudMarkGoes() throws Exception {
		openPage(Emu.RIGHT, 0);
		for (int i = 0; i < 4; i++) {
			Emu.key(Emu.FIRE);
		}
		Emu.screenshot(new File("/tmp/menu-status.png"));
		Emu.key(Emu.FIRE);
		assertEquals(4, role("level"));
		assertEquals(200 - 13 - 37 - 79, role("points"));
		assertEquals(role("maxHealth"), role("health"));
		Emu.key(Emu.LEFT);
		Emu.frames(2);
		Emu.screenshot(new File("/tmp/menu-quest.png"));
		Emu.key(Emu.SOFT_RIGHT);
		Emu.frames(2);
		Emu.screenshot(new File("/tmp/menu-map.png"));
		assertEquals(false, Emu.call("GameMain", "canLevelUp", Emu.get("GameMain", "roles.0")));
	}

	@Test
	public void c_aHealingItemOnTheMapRestoresHpAndIsKeptWhenHpIsFull() throws Exception {
		Emu.set("GameMain", "roles.0.health", 10);
		openPage(Emu.LEFT, 2);
		Emu.key(Emu.FIRE);
		assertEquals(60, role("health"));
		assertEquals(2, Emu.getInt("GameMain", "bag.0.0"));
		Emu.screenshot(new File("/tmp/menu-items.png"));
		Emu.set("GameMain", "roles.0.health", role("maxHealth"));
		Emu.key(Emu.FIRE);
		Emu.key(Emu.FIRE);
		assertEquals(2, Emu.getInt("GameMain", "bag.0.0"));
		Emu.key(Emu.SOFT_RIGHT);
		assertEquals(7, Emu.state());
	}
}
