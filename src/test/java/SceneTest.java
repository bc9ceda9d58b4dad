import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The first entry into the field plays its scene once: npc 1 appears and walks (at the frame
 * delay changeFrequency sets), the camera pans, a CG; then the player walks again, and a second
 * entry does not replay it.
 */
public class SceneTest {
	static boolean ready() {
		return (Boolean) Emu.get("SceneLoader", "scriptReady");
	}

	static void enter(int key, int scene) {
		Emu.walk(key, 1);
		Emu.waitFor(() -> Emu.getInt("GameMain", "sceneId") == scene && Emu.state() == 7, 20000);
		Emu.frames(12); // the fade-in, before area events look at the player
	}

	@Test
	public void firstEntryIntoTheFieldPlaysItsSceneOnce() {
		Emu.newGame();
		Emu.walk(Emu.UP, 19);
		enter(Emu.UP, 110);
		Emu.waitFor(() -> !ready(), 5000);
		Emu.key(Emu.UP);
		assertEquals(304, Emu.getInt("GameMain", "npcs.0.posY")); // no walking during the scene
		Emu.waitFor(() -> Emu.getInt("MapScene", "cameraX") == 240, 20000);
		Emu.waitFor(() -> (Boolean) Emu.get("MapScene", "messageActive"), 20000);
		Emu.waitFor(SceneTest::ready, 20000);
		assertEquals(0, Emu.getInt("MapScene", "cameraX"));
		assertEquals(160, Emu.getInt("GameMain", "npcs.1.posX")); // moved to (12,16), stepped left 2
		assertEquals(272, Emu.getInt("GameMain", "npcs.1.posY"));
		assertEquals(false, Emu.get("GameMain", "npcs.1.visible"));
		assertEquals(3, Emu.getInt("GameMain", "npcs.1.frameDelay")); // changeFrequency 1,2
		assertEquals(2, Emu.getInt("GameMain", "npcs.1.baseSpeed"));

		Emu.frames(5); // the exit's area event sees the player outside it again (it waits during the scene)
		enter(Emu.DOWN, 109);
		enter(Emu.UP, 110);
		Emu.frames(12);
		assertTrue(ready());
		assertEquals(false, Emu.get("GameMain", "npcs.1.visible"));
		Emu.walk(Emu.UP, 1);
		assertEquals(288, Emu.getInt("GameMain", "npcs.0.posY"));
	}
}
