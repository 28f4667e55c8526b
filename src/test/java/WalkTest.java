/*
 * Starts a new game, holds LEFT until the west wall stops the hero, then UP to check vertical
 * movement, and checks that the paint tick advances. It then pauses and resumes with the back key,
 * and checks that hiding and reshowing the canvas leaves the game paused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: new game, walking the map, pausing. */
public class WalkTest {

	/**
	 * The hero is npcs[0]; its position is in pixels, 16 per tile.
	 */
	static int heroX() {
		return Player.num("GameMain", "npcs.0.x");
	}

	static int heroY() {
		return Player.num("GameMain", "npcs.0.y");
	}

	@Test
	public void newGameWalksUntilAWallAndPauses() {
		Player.toTitle();
		Player.newGame();
		assertEquals("scene 0's map", 0, Player.num("GameMain", "screen.mapId"));
		assertEquals("hero starts on tile (9,18)", 9 * 16, heroX());
		assertEquals(19 * 16, heroY());

		Player.hold(Player.LEFT, 4000);
		// x = 16 is column 1: four seconds of walking must stop at the wall and go no further.
		assertEquals("the west wall stops the hero on column 1", 16, heroX());
		assertEquals("straight left", 19 * 16, heroY());

		Player.hold(Player.UP, 1000);
		assertTrue("up moves the hero", heroY() < 19 * 16);
		assertEquals(16, heroX());

		int tick = Player.num("GameCanvas", "tickCount");
		Player.pause(300);
		assertTrue("the paint tick advances", Player.num("GameCanvas", "tickCount") > tick);

		Player.press(Player.RIGHT_SOFT);
		// The back key pauses the map (9) and a second press resumes it (7).
		Player.waitState(9, 2000);
		Player.press(Player.RIGHT_SOFT);
		Player.waitState(7, 2000);

		Object canvas = Player.get("GameCanvas", "current");
		// Hiding and reshowing the canvas, as the platform does around an interruption, must leave
		// the game in the pause state.
		Player.call(canvas, "GameCanvas", "hideNotify");
		Player.call(canvas, "GameCanvas", "showNotify");
		assertEquals("shown again, the game is paused", 9, Player.state());
		Player.press(Player.RIGHT_SOFT);
		Player.waitState(7, 2000);
	}
}
