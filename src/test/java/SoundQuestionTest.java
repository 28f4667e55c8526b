import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The sound question (state 12): confirm turns the music on. */
public class SoundQuestionTest {

	@Test
	public void confirmTurnsMusicOn() {
		Player.start();
		Player.press(Player.FIRE);
		Player.waitState(12, 20000);
		Player.press(Player.FIRE);
		Player.waitState(2, 20000);
		assertTrue(((Boolean) Player.get("GameCanvas", "musicOn")).booleanValue());
	}
}
