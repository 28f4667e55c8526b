/*
 * Walks five tiles up, talks to the NPC on the left and takes the first choice, which starts a
 * battle. It checks that the battle menu offers no flee, attacks until the battle ends, and checks
 * the win and the gold.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A battle started by a script (the master's challenge): no flee, and the script's reward. */
public class ScriptedBattleTest {

	@Test
	public void scriptedBattleHasNoFleeAndPaysTheReward() {
		Player.toTitle();
		Player.newGame();
		for (int i = 0; i < 5; i++) {
			Player.press(Player.UP);
		}
		Player.talkAndChoose(Player.LEFT, 0);
		Player.waitState(22, 10000);

		assertTrue(BattleTest.awaitTurn());
		Player.set("BattleScreen", "menuCursor", Integer.valueOf(0));
		Player.press(Player.RIGHT);
		// In FleeTest the same press moves the cursor from 0 to 3, so staying at 0 shows there is
		// no flee entry.
		assertEquals("no flee in a scripted battle", 0, Player.num("BattleScreen", "menuCursor"));

		int gold = Player.num("GameMain", "gold");
		BattleTest.attackUntilOver();
		Player.waitState(10, 30000);
		Player.confirmUntil(7);
		assertEquals("won", 1, Player.num("BattleScreen", "battleResult"));
		assertTrue("battle gold and the master's 100", Player.num("GameMain", "gold") >= gold + 100);
	}
}
