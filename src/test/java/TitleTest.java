/*
 * Tests run in name order on one game and each starts where the last left off: a_ ends the game
 * through npc 16's choice and lands on the title, b_ opens the second title entry and the entry
 * two below the first, and c_ picks the entry below where b_ leaves the cursor. A listener, added
 * before the game starts, fills the shared requests list for b_ to check.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Game over back to the title; the title's more games, ad page and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
	/** The URLs MicroEmulator was asked to open (its platformRequest reports each one). */
	static final List<String> requests = new Vector<>();

	@BeforeClass
	public static void newGame() {
		Message.addListener((level, title, text, throwable) -> {
			// Only the emulator's URL-handling messages count; the text after the first ": " is
			// the URL itself.
			if (text.startsWith("MIDlet requests that the device handle the following URL: ")) {
				requests.add(text.substring(text.indexOf(": ") + 2));
			}
		});
		Emu.newGame();
	}

	@Test
	public void a_gameOverEndsAtTheTitle() {
		Emu.faceNpcAbove(16);
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> Emu.state() == 24, 2000);
		Emu.key(Emu.FIRE);
		// Confirming the choice's first option leads to state 0, the title.
		Emu.waitFor(() -> Emu.state() == 0, 5000);
		assertArrayEquals(new String[] { "\u65b0\u6e38\u620f", "\u66f4\u591a\u6e38\u620f", "\u7cbe\u5f69\u63a8\u8350", "\u9000\u51fa\u6e38\u620f" },
				(String[]) Emu.get("GameCanvas", "titleItems"));
	}

	@Test
	public void b_moreGamesAndTheAdPageReachPlatformRequest() {
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		assertEquals(45, Emu.state());
		// Each pass picks the current entry, then moves down, so four entries are requested in
		// order.
		for (int i = 0; i < 4; i++) {
			Emu.key(Emu.FIRE);
			Emu.key(Emu.DOWN);
		}
		Emu.key(Emu.SOFT_RIGHT);
		assertEquals(0, Emu.state());
		Emu.key(Emu.DOWN);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		// Five requests are expected: four from the more-games page, then one from the ad entry.
		Emu.waitFor(() -> requests.size() == 5, 2000);
		String[] resIds = { "MA2009102600024", "MA2009101000001", "MA2009090100391", "MA2009082000079" };
		for (int i = 0; i < 4; i++) {
			assertTrue(requests.get(i), requests.get(i).contains("aid=g_downApp") && requests.get(i).contains("resId=" + resIds[i]));
		}
		assertTrue(requests.get(4), requests.get(4).contains("aid=g_cp_adver"));
	}

	@Test
	public void c_exitEndsTheMIDlet() throws Exception {
		MIDlet game = MIDletBridge.getCurrentMIDlet();
		Emu.key(Emu.DOWN);
		Emu.press(Emu.FIRE); // no frame follows: the game is gone
		Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game, 2000);
		// The flag is private in MIDlet, so it is read by reflection.
		Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		assertTrue(destroyed.getBoolean(game));
	}
}
