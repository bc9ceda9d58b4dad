import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;
import javax.imageio.ImageIO;
import org.junit.Test;

/**
 * Map objects and plates: the town's carpet, scarecrow and fire beside the start, the scarecrow
 * blocking; in the field (after its first-entry scene), both plates open the goal with 成功！.
 */
public class MapObjectTest {
	/** The colour the screenshot shows at the map point (x, y). */
	static int colourAt(BufferedImage shot, int x, int y) {
		return shot.getRGB(x - Emu.getInt("MapScene", "cameraX"), y - Emu.getInt("MapScene", "cameraY")) & 0xFFFFFF;
	}

	@Test
	public void townObjectsShowAndBlockThenBothFieldPlatesOpenTheGoal() throws Exception {
		Emu.newGame();
		File png = new File("target/map-objects.png");
		Emu.screenshot(png);
		BufferedImage shot = ImageIO.read(png);
		assertEquals(0x963C96, colourAt(shot, 184, 328)); // the carpet at (11,20)
		assertEquals(0x785A1E, colourAt(shot, 200, 328)); // the scarecrow at (12,20)
		assertEquals(0xFA7800, colourAt(shot, 135, 345)); // the fire at (8,21)
		Emu.press(Emu.RIGHT);
		Emu.frames(30);
		Emu.release(Emu.RIGHT);
		Emu.frames(10);
		assertEquals(176, Emu.getInt("GameMain", "npcs.0.posX")); // over the carpet, not into the scarecrow

		Emu.walk(Emu.LEFT, 1);
		Emu.walk(Emu.UP, 20);
		Emu.waitFor(() -> Emu.getInt("GameMain", "sceneId") == 110 && Emu.state() == 7, 20000);
		Emu.waitFor(() -> ((byte[]) Emu.get("SceneLoader", "eventFlags"))[50] == 1 && (Boolean) Emu.get("SceneLoader", "scriptReady"), 30000);
		Emu.walk(Emu.UP, 2); // onto the first plate
		assertEquals(7, Emu.state());
		Emu.press(Emu.UP); // on to the second
		Emu.waitFor(() -> Emu.state() == 40, 3000);
		Emu.release(Emu.UP);
		assertEquals("\u6210\u529f\uff01", ((String[]) ((Object[]) ((Vector<?>) Emu.get("GameCanvas", "pages")).elementAt(0))[1])[0]);
		Emu.confirmUntilMap();
		Emu.waitFor(() -> Emu.getInt("GameMain", "npcs.0.posY") % 16 == 0, 2000);
		Emu.walk(Emu.UP, 3); // off it and through the opened goal at row 12
		assertEquals(192, Emu.getInt("GameMain", "npcs.0.posY"));
	}
}
