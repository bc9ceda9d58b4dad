import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** SMS pay points: the guard's chargePoint opens the pay page; an unpaid send fails and the gate stays shut. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PayTest {
	@BeforeClass
	public static void newGame() {
		Emu.newGame();
		Emu.faceNpcAbove(12);
	}

	/** Talks to the guard; his chargePoint 0 opens the activation page (type code 10). */
	static void openGuardsPage() {
		Emu.key(Emu.FIRE);
		assertPageOpen(10);
	}

	static void assertPageOpen(int typeCode) {
		Emu.waitFor(() -> Emu.state() == 99, 3000);
		assertEquals(typeCode, ((byte[]) Emu.get("PayPointSender", "typeCodes"))[Emu.getInt("PayPointSender", "currentIndex")]);
	}

	/** The guard's answer when the gate stays shut; confirms it and checks nothing was given. */
	static void gateStaysShut() {
		Emu.waitFor(() -> Emu.state() == 40, 3000);
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> Emu.state() == 7, 3000);
		assertEquals(0, Emu.getInt("SceneLoader", "eventFlags.30"));
		assertEquals(1, Emu.getInt("PayPointSender", "smsCounts.0"));
	}

	@Test
	public void a_confirmSendsAndFailsUnpaid() {
		openGuardsPage();
		Emu.key(Emu.SOFT_LEFT);
		Emu.waitFor(() -> Emu.state() != 99, 5000);
		assertFalse((Boolean) Emu.get("PayPointSender", "sendOk"));
		gateStaysShut();
	}

	@Test
	public void b_backLeavesAtOnce() {
		openGuardsPage();
		Emu.key(Emu.SOFT_RIGHT);
		assertNotEquals(99, Emu.state());
		gateStaysShut();
	}

	/** Without flight bought, the 0 key on the map opens the flight page (type code 4); refused, the player is back on the map, grounded. */
	@Test
	public void c_zeroKeyOpensTheFlightPageAndStaysGrounded() {
		Emu.key('0');
		assertPageOpen(4);
		Emu.key(Emu.SOFT_LEFT);
		Emu.waitFor(() -> Emu.state() != 99, 5000);
		assertEquals(7, Emu.state());
		assertFalse((Boolean) Emu.get("GameCanvas", "flagSaved"));
		assertFalse((Boolean) Emu.get("GameMain", "flightMode"));
	}

	/**
	 * In battle, menu entry 5 (shown once the master set event 17) opens the money page; refused, it
	 * returns to the battle. Too little gold in the battle shop opens the gold page (type code 6);
	 * refused, it returns to the battle shop with gold and bag unchanged.
	 */
	@Test
	public void d_battleEntryFiveAndShortGoldOpenPagesThatReturnToTheBattle() {
		Emu.walk(Emu.LEFT, 10);
		Emu.key(Emu.UP);
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> Emu.state() == 40, 2000);
		Emu.confirmUntilMap();
		Emu.walk(Emu.RIGHT, 12);
		Emu.key(Emu.UP);
		BattleTest.fightTheFighter();
		int gold = Emu.getInt("GameMain", "gold");
		Emu.key(Emu.LEFT);
		Emu.key(Emu.FIRE);
		assertPageOpen(11);
		Emu.key(Emu.SOFT_LEFT);
		Emu.waitFor(() -> Emu.state() != 99, 5000);
		assertEquals(18, Emu.state());
		assertEquals(gold, Emu.getInt("GameMain", "gold"));
		BattleTest.waitForMenu();
		Emu.key(Emu.FIRE);
		assertPageOpen(11);
		Emu.key(Emu.SOFT_RIGHT);
		assertEquals(18, Emu.state());

		for (int i = 0; i < 4; i++) {
			Emu.key(Emu.RIGHT);
		}
		Emu.key(Emu.FIRE);
		for (int i = 0; i < 4; i++) {
			Emu.key(Emu.RIGHT);
		}
		Emu.key(Emu.FIRE);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		assertPageOpen(6);
		Emu.key(Emu.FIRE);
		Emu.key(Emu.SOFT_LEFT);
		Emu.waitFor(() -> Emu.state() != 99, 5000);
		assertEquals(18, Emu.state());
		assertEquals(12, BattleTest.battleState());
		assertEquals(gold, Emu.getInt("GameMain", "gold"));
		assertEquals(0, BattleTest.inBag(5));
	}
}
