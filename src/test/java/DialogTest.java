/*
 * Two ordered tests on one new game. The first covers the elder's talk, choice and message pages.
 * The second starts where the first left the player and walks from there to the exit into scene
 * 110.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Events and dialogs: the elder's talk, choice, item and money messages; the exit to scene 110. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DialogTest {
	@BeforeClass
	public static void newGame() {
		Emu.newGame();
	}

	@Test
	public void a_elderTalksAsksAndGives() {
		int gold = Emu.getInt("GameMain", "gold");
		Emu.faceNpcAbove(4);
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> Emu.state() == 40, 2000);
		// The FIRE after the first page opens screen 24, and the next FIRE confirms it.
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> Emu.state() == 24, 2000);
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> Emu.state() == 40, 2000);
		Emu.confirmUntilMap();
		// Afterwards listIndex is 0, gold is up 500, bag slot 0 holds three of item 1 and questLog
		// is 1.
		assertEquals(0, Emu.getInt("GameCanvas", "listIndex"));
		assertEquals(gold + 500, Emu.getInt("GameMain", "gold"));
		assertEquals(1, Emu.getInt("GameMain", "bag.0.2"));
		assertEquals(3, Emu.getInt("GameMain", "bag.0.0"));
		assertEquals(1, Emu.getInt("GameCanvas", "questLog"));
	}

	@Test
	public void b_exitAreaLoadsScene110() {
		Emu.walk(Emu.RIGHT, 6);
		Emu.walk(Emu.UP, 13);
		Emu.waitFor(() -> Emu.getInt("GameMain", "sceneId") == 110 && Emu.state() == 7, 20000);
		assertEquals(112, Emu.getInt("GameMain", "npcs.0.posX"));
	}
}
