/*
 * Quits from the system menu to the title, first backing out of the confirmation and then
 * accepting it. It then starts a new game, walks up into scene 1 and talks through the encounter
 * there until the game returns to the title menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job: quitting to the title from the system menu, and the ending. */
public class EndingTest {

	@Test
	public void quitReturnsToTitleAndTheElderEndsTheGame() {
		Player.toTitle();
		Player.newGame();
		// The back key leaves the quit question for the system menu (3), where four DOWN presses
		// land on the quit entry again.
		SaveLoadTest.systemMenu(4, -53);
		Player.press(Player.RIGHT_SOFT);
		Player.waitState(3, 1000);
		for (int i = 0; i < 4; i++) {
			Player.press(Player.DOWN);
		}
		Player.press(Player.FIRE);
		Player.waitState(-53, 1000);
		Player.press(Player.FIRE);
		Player.waitState(2, 5000);

		Player.newGame();
		Player.hold(Player.UP, 6000);
		Player.waitState(7, 20000);
		Player.pause(500);
		assertEquals(1, Player.num("GameMain", "screen.mapId"));
		for (int i = 0; i < 11; i++) {
			Player.press(Player.UP);
		}
		Player.press(Player.KEY_5);
		Player.waitState(10, 2000);
		Player.confirmUntil(50);
		Player.press(Player.KEY_5);
		// The loop stops after 30 presses, so a stalled dialog fails at the wait below instead of
		// looping forever.
		for (int i = 0; i < 30 && Player.state() != 15 && Player.state() != 18; i++) {
			Player.press(Player.KEY_5);
		}
		Player.waitState(18, 10000);
		Player.waitState(2, 10000);
	}
}
