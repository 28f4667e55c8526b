/*
 * Moves the hero after the elder's gifts, saves to the record store and snapshots the map, tile,
 * gold and bag counts. It then quits to the title and checks that a new game does not carry the
 * saved gold. Finally it loads the first slot from the title menu and compares the snapshot.
 * systemMenu and quitToTitle expect the map to be showing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: save in the record store, load from the title menu. */
public class SaveLoadTest {

	/** From the map: in-game menu (92) -> system menu (3) -> entry. */
	static void systemMenu(int entry, int state) {
		Player.press(Player.LEFT_SOFT);
		Player.waitState(92, 2000);
		// Two DOWN presses move the in-game menu's cursor to the system menu entry.
		Player.press(Player.DOWN);
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		Player.waitState(3, 1000);
		for (int i = 0; i < entry; i++) {
			Player.press(Player.DOWN);
		}
		Player.press(Player.FIRE);
		Player.waitState(state, 1000);
	}

	/** System menu quit: -53 "return to the title?" -> 21 -> 2. */
	static void quitToTitle() {
		systemMenu(4, -53);
		Player.press(Player.FIRE);
		Player.waitState(2, 5000);
	}

	/**
	 * Positions in the array matter, since assertArrayEquals compares entry by entry; index 3 is
	 * the gold.
	 */
	static int[] snapshot() {
		return new int[] { Player.num("GameMain", "screen.mapId"), Player.num("GameMain", "npcs.0.x"),
				Player.num("GameMain", "npcs.0.y"), Player.num("GameMain", "gold"), Player.count("itemBag", 0),
				Player.count("equipBag", 1) };
	}

	@Test
	public void savedGameLoadsBackAndEmptySlotIsRefused() {
		Player.toTitle();
		Player.newGame();
		Player.takeElderGift();
		// Two steps right leave the hero off a new game's starting tile, so a wrong load would
		// show in the snapshot.
		Player.press(Player.RIGHT);
		Player.press(Player.RIGHT);
		int[] saved = snapshot();

		// System menu entry 1 opens the save screen (11); its confirmFlag clears once the save has
		// finished.
		systemMenu(1, 11);
		Player.press(Player.FIRE);
		Player.waitUntil("the save to finish", new Player.Check() {
			public boolean ok() {
				return !((Boolean) Player.get(Player.get("GameCanvas", "current"), "confirmFlag")).booleanValue();
			}
		}, 10000);
		Player.waitMessageClosed();
		Player.press(Player.RIGHT_SOFT);
		Player.waitState(3, 1000);
		Player.press(Player.FIRE);
		Player.waitState(7, 1000);

		quitToTitle();
		Player.newGame();
		// Saved gold includes the elder's gift, so a fresh game's gold differs from it.
		assertTrue("a new game starts afresh", saved[3] != Player.num("GameMain", "gold"));
		quitToTitle();

		TitleMenuTest.choose(1);
		Player.waitState(66, 1000);
		// DOWN selects the second slot, which holds no save, so FIRE leaves the game on the load
		// screen (66).
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		assertEquals("the empty slot is refused", 66, Player.state());
		Player.waitMessageClosed();
		// UP returns to the first slot, the one just saved.
		Player.press(Player.UP);
		Player.press(Player.FIRE);
		Player.waitState(7, 30000);
		Player.pause(500);
		assertArrayEquals("scene, tile, gold and bag as saved", saved, snapshot());
	}
}
