import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A party that flees a map monster's battle is back on the map with nothing won. */
public class FleeTest {

	@Test
	public void fleeingLeavesTheBattle() {
		Player.toTitle();
		Player.newGame();
		int exp = BattleTest.total("exp");
		int gold = Player.num("GameMain", "gold");
		Player.hold(Player.RIGHT, 1500);
		Player.waitState(22, 10000);
		while (BattleTest.awaitTurn()) {
			Player.set("BattleScreen", "menuCursor", Integer.valueOf(0));
			Player.press(Player.RIGHT);
			assertEquals("flee is offered", 3, Player.num("BattleScreen", "menuCursor"));
			Player.press(Player.FIRE);
		}
		Player.waitState(7, 30000);
		assertEquals("no exp", exp, BattleTest.total("exp"));
		assertEquals("no gold", gold, Player.num("GameMain", "gold"));
	}
}
