/*
 * Starts one new game for the whole class and gives the hero items through the game's own addItem.
 * The items are then used from the party menu's items tab to check their effects and caps. A
 * second test writes a long quest text and reads the quest screen's page count; each test expects
 * the map to be showing when it starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the party menu rests on: item effects by kind, stat and morale caps, and the quest log's pages. */
public class ItemRulesTest {

	@BeforeClass
	public static void onTheMap() {
		Player.toTitle();
		Player.newGame();
	}

	static void give(int item) {
		// addItem opens a message box that ignores keys, so the wait keeps the next press from
		// being lost.
		Player.call(null, "GameMain", "addItem", Integer.valueOf(item), Integer.valueOf(1));
		Player.waitMessageClosed();
	}

	/** Items tab: use the first bag entry on the first member, then back to the list. */
	static void useFirstItem() {
		Player.openItemTarget();
		Player.press(Player.FIRE);
		Player.waitMessageClosed();
		// Using an item can leave the game on the member choice (31); the back key then returns to
		// the list, which the wait below requires.
		if (Player.settledState() == 31) {
			Player.press(Player.RIGHT_SOFT);
		}
		Player.waitState(26, 1000);
	}

	@Test
	public void cureStatBoostSkillBookAndMorale() {
		Object hero = PartyMenuTest.hero();
		// The later useFirstItem calls expect these four items in this order at the head of the
		// bag.
		give(5); // cures poison
		give(10); // +20 max HP, +2 attack, +2 defence
		give(11); // teaches skill 6
		give(7); // +30 morale
		short[][] statuses = (short[][]) Player.get(hero, "statuses");
		statuses[2][0] = 3; // poisoned for 3 turns
		// Values just under the caps make the boost overshoot: 9990 + 20 = 10010 must end at 9999,
		// and 998 + 2 = 1000 must end at 999.
		Player.set(hero, "maxHp", Short.valueOf((short) 9990));
		Player.set(hero, "attack", Short.valueOf((short) 998));

		Player.openMemberStatus();
		// From the status tab (28), LEFT reaches the skills tab (27) and a second LEFT reaches the
		// items tab (26).
		Player.press(Player.LEFT);
		Player.press(Player.LEFT);
		Player.waitState(26, 1000);
		Player.press(Player.FIRE);
		Player.waitState(29, 1000);
		Player.press(Player.FIRE);
		assertEquals("button 0 goes back to the list", 26, Player.settledState());

		useFirstItem();
		assertEquals("poison cured by the item's cure code", 0, ((short[][]) Player.get(hero, "statuses"))[2][0]);
		useFirstItem();
		assertEquals("max HP capped", 9999, PartyMenuTest.hero("maxHp"));
		assertEquals("attack capped too", 999, PartyMenuTest.hero("attack"));
		// Full HP shows that the book is used even when there is nothing to heal.
		Player.set(hero, "hp", Integer.valueOf(PartyMenuTest.hero("maxHp")));
		useFirstItem();
		byte[] skills = (byte[]) Player.get(hero, "skillIds");
		boolean learnt = false;
		for (int i = 0; i < skills.length; i++) {
			learnt |= skills[i] == 6;
		}
		assertTrue("the book taught skill 6, at full HP too", learnt);
		// Morale already at 100, so the +30 item must leave it at 100.
		Player.set(hero, "morale", Byte.valueOf((byte) 100));
		useFirstItem();
		assertEquals("morale stays at its maximum", 100, PartyMenuTest.hero("morale"));
		Player.backToMap();
	}

	@Test
	public void questLogShowsSevenLinesAPage() {
		((String[]) Player.get("SpriteData", "questTexts"))[1] = "一二三四五六七一二三四五六七一二三四五六七一二三四五六七一二三四五六七一二三四五六七一二三四五六七一二三四五六七";
		// Index 1 selects the text just written.
		Player.set("GameCanvas", "questIndex", Short.valueOf((short) 1));
		Player.press(Player.KEY_STAR);
		Player.waitState(65, 2000);
		Player.pause(200);
		assertEquals("8 lines of 7 characters: 2 pages", 2, ((Number) Player.get(Player.get("GameCanvas", "current"), "pageCount")).intValue());
		Player.press(Player.RIGHT_SOFT);
		Player.waitState(7, 2000);
	}
}
