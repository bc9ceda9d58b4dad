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
		Emu.walk(Emu.UP, 7);
		Emu.walk(Emu.RIGHT, 2);
		Emu.key(Emu.UP);
	}


	/** Talks to the guard; his chargePoint 0 opens the activation page (type code 10). */
	static void openGuardsPage() {
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> Emu.state() == 99, 3000);
		assertEquals(10, ((byte[]) Emu.get("PayPointSender", "typeCodes"))[Emu.getInt("PayPointSender", "currentIndex")]);
	}

	/** The guard's answer when the gate stays shut; confirms it and checks nothing was given. */
	static void gateStaysShut() {
		Emu.waitFor(() -> Emu.state() == 40, 3000);
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> Emu.state() == 7, 3000);
		assertEquals(0, Emu.getInt("SceneLoader", "buffer.30"));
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
}
