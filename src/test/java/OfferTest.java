import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job: the shop master's paid offers through the billing stand-in. */
public class OfferTest {

	/** From (9,13): face the master on the right, pick an offer, page to the end and buy. */
	static void buyOffer(int choice) {
		Player.talkAndChoose(Player.RIGHT, choice);
		Player.waitState(99, 2000);
		for (int i = 0; i < 5; i++) {
			Player.press(Player.RIGHT);
		}
		Player.press(Player.LEFT_SOFT);
		Player.waitUntil("the offer to close", new Player.Check() {
			public boolean ok() {
				return Player.state() != 99;
			}
		}, 15000);
		Player.waitMessageClosed();
	}

	@Test
	public void unpaidOfferDeclinesAndPaidLevelCapOfferRaisesTheCap() {
		Player.toTitle();
		Player.newGame();
		for (int i = 0; i < 5; i++) {
			Player.press(Player.UP);
		}
		int gold = Player.num("GameMain", "gold");
		buyOffer(1);
		assertEquals("the stand-in answers unpaid: declined to the purchase menu", 98, Player.settledState());
		assertEquals("nothing granted", gold, Player.num("GameMain", "gold"));
		Player.press(Player.RIGHT_SOFT);
		Player.waitState(7, 2000);

		// test only: the offer not yet owned, and the billing stand-in set to paid
		((byte[]) Player.get("GameCanvas", "flags"))[1] = 0;
		Player.set("SmsSender", "success", Boolean.TRUE);
		Player.pause(200);
		assertEquals(18, Player.num("Combatant", "maxLevel"));
		buyOffer(0);
		Player.waitState(7, 2000);
		Player.pause(200);
		assertEquals("the level cap is raised", 35, Player.num("Combatant", "maxLevel"));
	}
}
