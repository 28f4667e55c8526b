import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: the shopkeeper's shops: buy items, buy equipment, sell. */
public class ShopTest {

	static int gold() {
		return Player.num("GameMain", "gold");
	}

	/** From (9,16): face the shopkeeper, pick a shop from his choice list. */
	static void openShop(int choice, int state) {
		Player.talkAndChoose(Player.RIGHT, choice);
		Player.waitState(state, 2000);
	}

	@Test
	public void buyingAndSellingMoveGoldAndBag() {
		Player.toTitle();
		Player.newGame();
		Player.press(Player.UP);
		Player.press(Player.UP);
		Player.set("GameMain", "gold", Integer.valueOf(1000));

		// items: item 0 costs 20
		openShop(0, 38);
		Player.press(Player.FIRE);
		Player.waitState(39, 1000);
		Player.press(Player.FIRE);
		assertEquals("paid the price", 980, gold());
		assertEquals("in the bag", 1, Player.count("itemBag", 0));

		// not enough gold: refused
		Player.waitMessageClosed();
		Player.waitState(38, 1000);
		Player.set("GameMain", "gold", Integer.valueOf(5));
		Player.press(Player.FIRE);
		Player.waitState(39, 1000);
		Player.press(Player.FIRE);
		assertEquals("gold kept", 5, gold());
		assertEquals("nothing added", 1, Player.count("itemBag", 0));
		Player.waitMessageClosed();
		Player.backToMap();

		// equipment: the sword (equipment 1, 100) bought three times in one visit
		Player.set("GameMain", "gold", Integer.valueOf(1000));
		openShop(1, 36);
		for (int i = 0; i < 3; i++) {
			Player.press(Player.FIRE);
			Player.waitState(37, 1000);
			Player.press(Player.FIRE);
			Player.waitMessageClosed();
			Player.waitState(36, 1000);
		}
		assertEquals(700, gold());
		assertEquals("three swords, one at a time", 3, Player.count("equipBag", 1));
		Player.backToMap();

		// sell: the item goes back for gold
		openShop(2, 34);
		Player.press(Player.FIRE);
		Player.waitState(35, 1000);
		Player.press(Player.FIRE);
		assertTrue("sold for gold", gold() > 700);
		assertEquals("gone from the bag", 0, Player.count("itemBag", 0));
	}
}
