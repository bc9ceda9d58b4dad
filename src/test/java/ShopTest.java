import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The map shop: NPC 2's choice opens buyItem 1,2,3,4,6 (screen 34) or sellItem (screen 32). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
	@BeforeClass
	public static void newGameBesideTheShop() {
		Emu.newGame();
		Emu.faceNpcAbove(6);
	}


	static int gold() {
		return Emu.getInt("GameMain", "gold");
	}

	/** Talks to the shopkeeper and picks the choice's option (0 buy, 1 sell). */
	static void openShop(int option) {
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> Emu.state() == 24, 2000);
		if (option == 1) {
			Emu.key(Emu.DOWN);
		}
		Emu.key(Emu.FIRE);
		Emu.waitFor(() -> Emu.state() == (option == 0 ? 34 : 32), 2000);
		Emu.frames(2);
	}

	@Test
	public void a_buyingTwoCostsTwiceThePriceAndFillsTheBag() {
		openShop(0);
		Emu.key(Emu.FIRE);
		Emu.key(Emu.UP);
		Emu.key(Emu.FIRE);
		assertEquals(34, Emu.state());
		assertEquals(350 - 2 * 20, gold());
		assertEquals(2, Emu.getInt("GameMain", "bag.0.0"));
		assertEquals(1, Emu.getInt("GameMain", "bag.0.2"));
	}

	/** Too little gold says so and opens the gold pay point (type code 6); refused, the shop is back and nothing was bought. */
	@Test
	public void b_tooLittleGoldOpensTheGoldPageAndBuysNothing() {
		Emu.key(Emu.RIGHT);
		Emu.key(Emu.RIGHT);
		Emu.key(Emu.RIGHT);
		Emu.key(Emu.FIRE);
		Emu.key(Emu.UP);
		Emu.key(Emu.UP);
		Emu.key(Emu.UP);
		Emu.key(Emu.UP);
		Emu.key(Emu.FIRE);
		assertEquals(1, ((java.util.Vector<?>) Emu.get("GameCanvas", "popups")).size());
		Emu.key(Emu.FIRE);
		PayTest.assertPageOpen(6);
		Emu.key(Emu.SOFT_LEFT);
		Emu.waitFor(() -> Emu.state() != 99, 5000);
		assertEquals(34, Emu.state());
		assertEquals(310, gold());
		assertEquals(0, Emu.getInt("GameMain", "bag.1.0"));
		Emu.key(Emu.SOFT_RIGHT);
		Emu.waitFor(() -> Emu.state() == 7, 2000);
	}

	@Test
	public void c_sellingRaisesGoldAndRemovesTheItem() {
		openShop(1);
		Emu.key(Emu.FIRE);
		Emu.key(Emu.UP);
		Emu.key(Emu.FIRE);
		assertEquals(310 + 2 * 20, gold());
		assertEquals(0, Emu.getInt("GameMain", "bag.0.0"));
		Emu.key(Emu.SOFT_RIGHT);
		Emu.waitFor(() -> Emu.state() == 7, 2000);
	}
}
