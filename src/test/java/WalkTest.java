import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start: the title, a new game on scene 109, and the player walking until a wall stops him. */
public class WalkTest {
	@BeforeClass
	public static void newGame() {
		Emu.start();
		assertEquals(0, Emu.getInt("GameCanvas", "state"));
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> Emu.getInt("GameCanvas", "state") == 7, 20000);
	}

	@Test
	public void newGameShowsScene109WithThePlayerAndNpcs() {
		assertEquals(109, Emu.getInt("GameMain", "sceneId"));
		assertTrue(((Object[]) Emu.get("GameMain", "npcs")).length > 1);
		assertEquals(160, Emu.getInt("GameMain", "npcs.0.posX"));
	}

	@Test
	public void arrowsWalkTileByTileAndWallsStop() {
		int y = Emu.getInt("GameMain", "npcs.0.posY");
		Emu.press(Emu.UP);
		Emu.frames(12);
		Emu.release(Emu.UP);
		Emu.frames(20);
		int walked = y - Emu.getInt("GameMain", "npcs.0.posY");
		assertTrue(walked > 0);
		assertEquals(0, walked % 16);
		Emu.press(Emu.LEFT);
		Emu.frames(150);
		Emu.release(Emu.LEFT);
		Emu.frames(20);
		assertEquals(16, Emu.getInt("GameMain", "npcs.0.posX"));
	}

	/** Tile names the package lacks fall back to its entry 0 with a name listed there; all get it, and the names after them load. */
	@Test
	public void tileNamesSharingAPackageEntryAllGetItsImage() {
		Emu.call("SceneRenderer", "loadImageSet", new String[] { "sand", "none", "grass", "none2" }, 0);
		for (Object image : (Object[]) Emu.get("SceneRenderer", "imageSets.0")) {
			assertNotNull(image);
		}
	}
}
