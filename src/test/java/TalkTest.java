/*
 * Takes the elder's gifts and checks bag, gold and quest index. It then opens and closes the quest
 * log with the star key and holds UP to walk off scene 0, checking the new map and the landing
 * position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: talking to NPCs, gifts, the quest log and the map change. */
public class TalkTest {

	@Test
	public void elderGivesGiftsAndQuestThenExitLoadsSceneOne() {
		Player.toTitle();
		Player.newGame();
		int gold = Player.num("GameMain", "gold");
		Player.takeElderGift();
		assertEquals("3 of item 0", 3, Player.count("itemBag", 0));
		assertEquals("equipment 1", 1, Player.count("equipBag", 1));
		assertEquals("500 gold", gold + 500, Player.num("GameMain", "gold"));
		assertEquals("quest 1 in the log", 1, Player.num("GameCanvas", "questIndex"));

		Player.press(Player.KEY_STAR);
		// The star key opens the quest log (65); the back key returns to the map (7).
		Player.waitState(65, 2000);
		Player.press(Player.RIGHT_SOFT);
		Player.waitState(7, 2000);

		Player.hold(Player.UP, 6000);
		Player.waitState(7, 20000);
		Player.pause(500);
		assertEquals("scene 1's map", 1, Player.num("GameMain", "screen.mapId"));
		// Positions are in pixels, 16 per tile, read from the hero at npcs[0].
		assertEquals("landed on tile (7,17)", 7 * 16, Player.num("GameMain", "npcs.0.x"));
		assertEquals(18 * 16, Player.num("GameMain", "npcs.0.y"));
	}
}
