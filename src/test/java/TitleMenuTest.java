/*
 * Steps through the title menu by cursor index, checking the sound toggle, help paging, the pages
 * at entries 5 and 1, and exit, which must null GameMIDlet.instance. The title cursor is read from
 * GameCanvas.frameCount, the same field newGame uses to find entry 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: boot screens, the title menu, its pages and exit. */
public class TitleMenuTest {

	/** From the title menu, moves the cursor to an entry and confirms it. */
	static void choose(int entry) {
		// Each RIGHT moves the cursor one entry from 0; the assertion catches a lost press before
		// the wrong page opens.
		for (int i = 0; i < entry; i++) {
			Player.press(Player.RIGHT);
		}
		assertEquals(entry, Player.num("GameCanvas", "frameCount"));
		Player.press(Player.FIRE);
	}

	@Test
	public void titleMenuReachesItsPagesAndExitEndsTheMidlet() {
		Player.toTitle();
		assertNotNull("fighter.dat loaded", Player.get("GameMain", "fighters"));
		assertNotNull("skill.dat loaded", Player.get("GameMain", "skills"));
		assertFalse("the sound question was answered no", ((Boolean) Player.get("GameCanvas", "musicOn")).booleanValue());

		// From entry 0, LEFT wraps to 6, the last of seven entries, and RIGHT wraps back to 0.
		Player.press(Player.LEFT);
		assertEquals("left wraps to the last entry", 6, Player.num("GameCanvas", "frameCount"));
		Player.press(Player.RIGHT);
		assertEquals(0, Player.num("GameCanvas", "frameCount"));

		// Entry 3 opens the sound page (4): LEFT turns music on and RIGHT turns it off.
		choose(3);
		Player.waitState(4, 2000);
		Player.press(Player.LEFT);
		assertTrue("sound on", ((Boolean) Player.get("GameCanvas", "musicOn")).booleanValue());
		Player.press(Player.RIGHT);
		assertFalse("sound off", ((Boolean) Player.get("GameCanvas", "musicOn")).booleanValue());
		Player.press(Player.RIGHT_SOFT);
		Player.waitState(2, 2000);

		choose(4);
		Player.waitState(5, 2000);
		Player.press(Player.RIGHT);
		// The help page's index is kept in frameCount too.
		assertEquals("help is paged", 1, Player.num("GameCanvas", "frameCount"));
		Player.press(Player.RIGHT_SOFT);
		Player.waitState(2, 2000);

		choose(5);
		Player.waitState(6, 2000);
		Player.press(Player.RIGHT_SOFT);
		Player.waitState(2, 2000);

		choose(1);
		Player.waitState(66, 2000);
		Player.press(Player.RIGHT_SOFT);
		Player.waitState(2, 2000);

		choose(6);
		// Exit passes through states -50 and -51, each left with the back key, before the MIDlet's
		// instance is cleared.
		Player.waitState(-50, 3000);
		Player.press(Player.RIGHT_SOFT);
		Player.waitState(-51, 2000);
		Player.press(Player.RIGHT_SOFT);
		assertNull("exitGame ran", Player.get("GameMIDlet", "instance"));
	}
}
