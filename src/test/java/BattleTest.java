/*
 * Drives one battle end to end through the Player helper: a new game, a walk right until state 22
 * begins, then turns played by setting menuCursor and pressing keys. The helpers read the battle
 * through GameCanvas.current.game.battle on every call, so they always see the live battle.
 * awaitTurn gates each scripted turn and attackUntilOver finishes the fight. HP, morale and dodge
 * are forced just before the steps that depend on them, and the test then checks the item count,
 * cursor moves, morale charge, and the exp, level, max HP and gold after victory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: a battle started by a map monster: an all-party item, the target cursor, an all-enemy skill, victory. */
public class BattleTest {
	/**
	 * Values of the battle's phase field that the test waits on or asserts.
	 */
	static final int PHASE_COMMAND = 2, PHASE_CHOOSE_TARGET = 4, PHASE_OUTCOME = 11;

	static Object battle() {
		// Yields null while there is no game object; otherwise it rereads the battle field each
		// time.
		return Player.get(Player.get("GameCanvas", "current"), "game") == null ? null
				: Player.get(Player.get(Player.get("GameCanvas", "current"), "game"), "battle");
	}

	static int phase() {
		return ((Number) Player.get(battle(), "phase")).intValue();
	}

	static boolean ourTurn() {
		// All four conditions must hold at once before keys are pressed for a command.
		return Player.state() == 22 && phase() == PHASE_COMMAND
				&& ((Boolean) Player.get(battle(), "inputPending")).booleanValue()
				&& !((Boolean) Player.get("GameCanvas", "busy")).booleanValue();
	}

	/** Waits for the party's command turn (paging the victory report on); false once it has ended. */
	static boolean awaitTurn() {
		// Polls every 30 ms for up to 30 seconds; any state other than 22, 23 and 41 ends the wait
		// with false.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Player.pause(30)) {
			if (Player.state() != 22 && Player.state() != 23 && Player.state() != 41) {
				return false;
			}
			if (ourTurn()) {
				return true;
			}
			// In the outcome phase, fire is pressed on each poll to page the report until the
			// state leaves the accepted set.
			if (Player.state() == 22 && phase() == PHASE_OUTCOME) {
				Player.press(Player.FIRE);
			}
		}
		throw new AssertionError("no turn came: state " + Player.state() + " phase " + phase() + " busy " + Player.get("GameCanvas", "busy"));
	}

	/** Attack (command slot 0) on the default target until the battle ends. */
	static void attackUntilOver() {
		while (awaitTurn()) {
			// The first fire picks slot 0 and the second confirms the default target.
			Player.set("BattleScreen", "menuCursor", Integer.valueOf(0));
			Player.press(Player.FIRE);
			Player.press(Player.FIRE);
		}
	}

	static int total(String field) {
		int sum = 0;
		// Sums party slots 0 to 2, one for each member of the party of 3.
		for (int i = 0; i < 3; i++) {
			sum += Player.num("GameMain", "fighters." + i + "." + field);
		}
		return sum;
	}

	@Test
	public void mapMonsterBattleWithPotionCursorVictoryExpGoldAndLevel() {
		Player.toTitle();
		Player.newGame();
		Object hero = Player.path("GameMain", "fighters.0");
		// Exp one short of nextExp, so the victory exp should lift the hero a level, which the
		// level and max HP asserts check.
		Player.set(hero, "exp", Integer.valueOf(Player.num("GameMain", "fighters.0.nextExp") - 1));
		int maxHp = Player.num("GameMain", "fighters.0.maxHp");
		int exp = total("exp");
		int gold = Player.num("GameMain", "gold");
		ItemRulesTest.give(6);
		// Walking right for 1.5 s meets the map monster; state 22 is then awaited for up to 10 s.
		Player.hold(Player.RIGHT, 1500);
		Player.waitState(22, 10000);
		final Object[] enemies = (Object[]) Player.get(battle(), "enemyUnits");
		assertTrue("2 or 3 enemies against a party of 3", enemies.length >= 2);
		for (Object enemy : enemies) {
			Player.set(enemy, "hp", Short.valueOf((short) 3000)); // all alive until the all-enemy skill
		}

		// the hero's turn: an all-party potion while the hero is unhurt and an ally is hurt
		assertTrue(awaitTurn());
		Object ally = Player.path("GameMain", "fighters.1");
		// The hurt ally gives the potion a visible effect while the hero is unhurt.
		Player.set(ally, "hp", Short.valueOf((short) 10));
		Player.set("BattleScreen", "menuCursor", Integer.valueOf(0));
		// Down from slot 0, then two fires, must end in the target-choice phase checked below.
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		Player.press(Player.FIRE);
		assertEquals(PHASE_CHOOSE_TARGET, phase());
		// Confirming the target uses up item 6, so its count in itemBag must drop to 0.
		Player.press(Player.FIRE);
		assertEquals("the potion is used", 0, Player.count("itemBag", 6));
		Player.waitUntil("the ally healed", new Player.Check() {
			public boolean ok() {
				return Player.num("GameMain", "fighters.1.hp") > 10;
			}
		}, 5000);

		// the next member's turn: the target cursor
		assertTrue(awaitTurn());
		Player.set("BattleScreen", "menuCursor", Integer.valueOf(0));
		Player.press(Player.FIRE);
		assertEquals(PHASE_CHOOSE_TARGET, phase());
		// The cursor starts on enemy 0; down moves it to 1, and up from 0 stays at 0 with no wrap.
		assertEquals("first living enemy", 0, Player.num("BattleScreen", "menuCursor"));
		Player.press(Player.DOWN);
		assertEquals("down moves to the next enemy", 1, Player.num("BattleScreen", "menuCursor"));
		Player.press(Player.UP);
		assertEquals(0, Player.num("BattleScreen", "menuCursor"));
		Player.press(Player.UP);
		assertEquals("no enemy above the first", 0, Player.num("BattleScreen", "menuCursor"));
		Player.press(Player.FIRE);

		// a later turn: an all-enemy skill charges each enemy's rage once
		assertTrue(awaitTurn());
		// The acting unit is found by the currentUnit index, so the test does not depend on which
		// member acts.
		Object unit = Player.get(Player.get(battle(), "playerUnits"), "" + Player.get(battle(), "currentUnit"));
		Player.call(null, "GameMain", "learnSkill", unit, Integer.valueOf(3));
		// Full MP lets skill 3 be cast; three downs move to it in the list.
		Player.set(unit, "mp", Player.get(unit, "maxMp"));
		Player.set("BattleScreen", "menuCursor", Integer.valueOf(1));
		Player.press(Player.FIRE);
		for (int i = 0; i < 3; i++) {
			Player.press(Player.DOWN);
		}
		Player.press(Player.FIRE);
		assertEquals(PHASE_CHOOSE_TARGET, phase());
		for (Object enemy : enemies) {
			// Zeroed just before the cast, so each enemy's morale afterwards comes only from this
			// skill.
			Player.set(enemy, "morale", Byte.valueOf((byte) 0));
			Player.set(enemy, "dodge", Byte.valueOf((byte) 0)); // no dodge
		}
		Player.press(Player.FIRE);
		Player.waitUntil("the hit", new Player.Check() {
			public boolean ok() {
				// Only enemy 0 is watched; the 100 ms pause gives the other hits time to land
				// before every enemy is checked.
				return ((Number) Player.get(enemies[0], "morale")).intValue() != 0;
			}
		}, 5000);
		Player.pause(100);
		for (Object enemy : enemies) {
			assertEquals("charged once", 3, ((Number) Player.get(enemy, "morale")).intValue());
			// HP 1 lets plain attacks end the fight.
			Player.set(enemy, "hp", Short.valueOf((short) 1));
		}

		attackUntilOver();
		Player.waitState(7, 30000);
		// Once state 7 is reached, a battleResult of 1 is the win asserted.
		assertEquals("won", 1, Player.num("BattleScreen", "battleResult"));
		// A total level above 3 also passes, since a level-up may leave the exp totals lower than
		// before.
		assertTrue("exp added", total("exp") > exp || total("level") > 3);
		assertTrue("the hero rose a level", Player.num("GameMain", "fighters.0.level") >= 2);
		assertTrue("max HP grew with the level", Player.num("GameMain", "fighters.0.maxHp") > maxHp);
		assertTrue("gold added", Player.num("GameMain", "gold") > gold);
	}
}
