import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * Save and continue: a save at the stone, then a second start of the game and continue; the pay
 * points' record across starts.
 */
public class SaveTest {
	/** Talks to the save stone in front of the player, until the save screen shows. */
	static void atTheStone() {
		Emu.key(Emu.UP);
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> Emu.state() == 40, 2000);
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> Emu.state() == 11, 2000);
	}

	/** What the save holds (the first role, the bag's first rows), as text, read from the running game. */
	static String saved() {
		StringBuilder text = new StringBuilder();
		for (String path : new String[] { "gold", "sceneId", "npcs.0.posX", "npcs.0.posY", "npcs.0.facing", "roles.0.level", "roles.0.points", "roles.0.health" }) {
			text.append(path).append('=').append(Emu.get("GameMain", path)).append(' ');
		}
		for (int row = 0; row < 3; row++) {
			text.append("bag.").append(row).append('=').append(Arrays.toString((byte[]) Emu.get("GameMain", "bag." + row))).append(' ');
		}
		text.append("skills=").append(Arrays.toString((byte[]) Emu.get("GameMain", "roles.0.extraData")));
		text.append(" log=").append(Emu.get("GameCanvas", "questLog")).append(" unlockStage=").append(Emu.get("GameCanvas", "unlockStage"));
		return text.toString();
	}

	@Test
	public void saveAtTheStoneThenContinueInAFreshStart() {
		Emu.newGame();
		Emu.faceNpcAbove(4);
		Emu.talk(); // the elder: gold, item 1, quest log, points; once (event 20)
		Emu.walk(Emu.LEFT, 2);
		Emu.talk(); // the master: skills, unlockStage 2, upgrade stone; once (event 21)
		Emu.set("GameMain", "roles.0.level", 3); // stands in for a level-up in the game menu
		Emu.walk(Emu.RIGHT, 6);
		atTheStone();
		Emu.key(Emu.SOFT_RIGHT); // back: no save
		Emu.waitFor(() -> Emu.state() == 7, 2000);
		assertEquals(false, Emu.call("GameCanvas", "hasSave"));
		atTheStone();
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> Emu.state() == 7, 2000);
		Emu.key(Emu.FIRE); // the popup
		String atSave = saved();
		byte[] flags = ((byte[]) Emu.get("SceneLoader", "eventFlags")).clone();
		assertEquals(1, flags[20]);
		assertEquals(1, flags[21]);

		Emu.restart();
		assertEquals(0, Emu.state());
		assertEquals("\u7ee7\u7eed\u6e38\u620f", Emu.get("GameCanvas", "titleItems.0"));
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> Emu.state() == 7, 20000);
		Emu.frames(12);
		assertEquals(atSave, saved());
		assertArrayEquals(flags, (byte[]) Emu.get("SceneLoader", "eventFlags"));
	}

	@Test
	public void payPointsKeepTheirStateAcrossStarts() {
		Emu.start();
		// A paid double-points point, flight and the level cap: what a successful pay point
		// leaves before it calls saveFlag (the SMS stand-in never succeeds).
		byte[] counts = (byte[]) Emu.get("PayPointSender", "smsCounts");
		counts[2] = 0;
		Emu.set("GameCanvas", "flagSaved", true);
		Emu.set("GameCanvas", "busyTimer", 17);
		Emu.call("GameCanvas", "saveFlag");
		Emu.restart();
		assertArrayEquals(counts, (byte[]) Emu.get("PayPointSender", "smsCounts"));
		assertEquals(true, Emu.get("GameCanvas", "flagSaved"));
		assertEquals(17, Emu.getInt("GameCanvas", "busyTimer"));
	}
}
