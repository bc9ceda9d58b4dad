import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Random;
import java.util.Vector;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battle effects: the master's skill 4 (drawSceneAnim) and the elder's skill 8 (playAnim, all
 * foes) cast in the roaming monster's battle against two of fighter 1, whose rank 1 makes it
 * poison on round 0 and cast its own skill on round 3.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EffectTest {
	static int enemyHealth(int i) {
		return Emu.getInt("BattleController", "enemies." + i + ".health");
	}

	static int health() {
		return Emu.getInt("GameMain", "roles.0.health");
	}

	/** True once an effect with that id has been drawn on two frames. */
	static boolean shows(int effectId) {
		for (Object o : ((Vector<?>) Emu.get("EffectQueue", "queue")).toArray()) {
			if (((int[]) o)[3] == effectId && ((int[]) o)[2] >= 2) return true;
		}
		return false;
	}

	/** From the command menu: the skill in that list slot, the cursor down to the target, confirm. */
	static void cast(int slot, int downs) {
		Emu.key(Emu.RIGHT);
		Emu.key(Emu.FIRE);
		for (int i = 0; i < slot; i++) Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		for (int i = 0; i < downs; i++) Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
	}

	/** Waits for the party's next turn start (state 6) and returns the health lost before its menu. */
	static int turnStartLoss() {
		Emu.waitFor(() -> BattleTest.battleState() == 6 && Emu.getInt("GameMain", "instance.menu.selectedIndex") == 0, 20000);
		int before = health();
		BattleTest.waitForMenu();
		return before - health();
	}

	/**
	 * On the title (no effect drawn): an effect whose image is missing (40, a short-table effect)
	 * is dropped; the entry after it still draws and advances in the same pass, and the short
	 * tables are not left on.
	 */
	@Test
	public void a_droppedEffectsLeaveTheOthersDrawn() {
		Emu.start();
		for (int id : new int[] { 40, 14, 40 }) {
			Emu.call("EffectQueue", "addEffect", 100, 100, id, 0, 100);
		}
		Emu.call("EffectQueue", "drawQueue");
		Vector<?> queue = (Vector<?>) Emu.get("EffectQueue", "queue");
		assertEquals(1, queue.size());
		assertEquals(1, ((int[]) queue.elementAt(0))[2]);
		assertFalse((Boolean) Emu.get("EffectQueue", "altLayout"));
	}

	@Test
	public void b_skillsShowTheirEffectsOnTheirTargetsAndTheEnemyCastsAndPoisons() {
		Emu.newGame();
		Emu.faceNpcAbove(2);
		Emu.talk();
		Emu.walk(Emu.RIGHT, 2);
		Emu.talk();
		Emu.frames(3);
		if (Emu.state() == 100) Emu.key(Emu.FIRE);
		Emu.walk(Emu.RIGHT, 11);
		Emu.walk(Emu.DOWN, 10);
		// A party of one meets 1 or 2 enemies (GameMain.randomRange(1, 2)): an odd draw gives 2.
		Emu.set("GameMain", "random", new Random() {
			@Override
			protected int next(int bits) {
				return 1;
			}
		});
		Emu.press(Emu.DOWN);
		Emu.waitFor(() -> Emu.state() == 18, 5000);
		Emu.release(Emu.DOWN);
		Emu.set("GameMain", "random", new Random());
		assertEquals(2, ((Object[]) Emu.get("BattleController", "enemies")).length);
		for (int i = 0; i < 2; i++) {
			Emu.set("BattleController", "enemies." + i + ".maxHealth", 5000);
			Emu.set("BattleController", "enemies." + i + ".health", 5000);
		}
		BattleTest.waitForMenu();

		// Round 0: skill 4 (drawSceneAnim) on the second enemy only; each enemy's slot 1 then
		// poisons the party, which loses a tenth of its health as round 1 starts.
		int mana = Emu.getInt("GameMain", "roles.0.mana");
		cast(1, 1);
		Emu.waitFor(() -> shows(11), 5000);
		Emu.waitFor(() -> enemyHealth(1) < 5000, 5000);
		assertEquals(5000, enemyHealth(0));
		assertEquals(mana - 10, Emu.getInt("GameMain", "roles.0.mana"));
		int tick = Emu.getInt("GameMain", "roles.0.maxHealth") * 10 / 100;
		assertEquals(tick, turnStartLoss());

		// Round 1: skill 8 (playAnim) hits both, and each hit foe's defense gains 3.
		int first = enemyHealth(0), second = enemyHealth(1);
		int gauge0 = Emu.getInt("BattleController", "enemies.0.defense"), gauge1 = Emu.getInt("BattleController", "enemies.1.defense");
		cast(2, 0);
		Emu.waitFor(() -> shows(27), 5000);
		Emu.waitFor(() -> shows(29), 5000);
		Emu.waitFor(() -> enemyHealth(0) < first && enemyHealth(1) < second, 5000);
		assertEquals(gauge0 + 3, Emu.getInt("BattleController", "enemies.0.defense"));
		assertEquals(gauge1 + 3, Emu.getInt("BattleController", "enemies.1.defense"));

		// Round 2: the second and last tick; the status row is cleared.
		assertEquals(tick, turnStartLoss());
		assertEquals(0, Emu.getInt("GameMain", "roles.0.statusTimers.2.0"));
		assertEquals(0, Emu.getInt("GameMain", "roles.0.statusTimers.2.1"));
		Emu.key(Emu.FIRE);
		Emu.key(Emu.FIRE);

		// Round 3: the enemy's slot 2 casts over the party.
		BattleTest.waitForMenu();
		Emu.key(Emu.FIRE);
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> "妖火".equals(Emu.get("BattleController", "currentSkill.name")), 20000);
		Emu.waitFor(() -> shows(11), 5000);
		BattleTest.waitForMenu();
	}
}
