import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: the in-game menu: party status, skills, items and equipment. */
public class PartyMenuTest {

	static Object hero() {
		return Player.path("GameMain", "fighters.0");
	}

	static int hero(String field) {
		return ((Number) Player.get(hero(), field)).intValue();
	}

	@Test
	public void skillItemAndEquipmentWorkOnAMember() {
		Player.toTitle();
		Player.newGame();
		Player.takeElderGift();
		Player.set(hero(), "hp", Short.valueOf((short) 10));

		Player.openMemberStatus();

		// skills tab: the heal (30 % of max HP) costs its MP
		Player.press(Player.LEFT);
		Player.waitState(27, 1000);
		int mp = hero("mp");
		Player.press(Player.FIRE);
		Player.waitState(40, 1000);
		Player.press(Player.FIRE);
		assertEquals("healed by the skill", 10 + hero("maxHp") * 30 / 100, hero("hp"));
		assertEquals("skill cost paid", mp - 5, hero("mp"));
		Player.set(hero(), "hp", Integer.valueOf(hero("maxHp") - 1));
		Player.press(Player.FIRE);
		assertEquals("healing stops at max HP", hero("maxHp"), hero("hp"));
		Player.set(hero(), "hp", Integer.valueOf(10));
		Player.press(Player.RIGHT_SOFT);
		Player.waitState(27, 1000);

		// items tab: item 0 (+50 HP), one fewer in the bag
		Player.press(Player.LEFT);
		Player.waitState(26, 1000);
		int hp = hero("hp");
		Player.openItemTarget();
		Player.press(Player.FIRE);
		assertEquals("healed by the item", hp + 50, hero("hp"));
		assertEquals("one fewer in the bag", 2, Player.count("itemBag", 0));

		// a member at full HP refuses it
		Player.set(hero(), "hp", Short.valueOf((short) hero("maxHp")));
		Player.waitMessageClosed();
		Player.press(Player.FIRE);
		assertEquals("not used on a full member", 2, Player.count("itemBag", 0));
		assertTrue("refused with a message", ((Boolean) Player.get("GameCanvas", "busy")).booleanValue());
		Player.waitMessageClosed();
		Player.press(Player.RIGHT_SOFT);
		Player.waitState(26, 1000);

		// equipment tab: equip the gifted sword (equipment 1) in the weapon slot
		Player.press(Player.LEFT);
		Player.waitState(25, 1000);
		int attack = hero("attack");
		Player.press(Player.FIRE);
		Player.waitState(32, 1000);
		Player.press(Player.FIRE);
		Player.waitState(83, 1000);
		Player.press(Player.DOWN);
		Player.press(Player.FIRE);
		byte[][] rows = (byte[][]) Player.get(hero(), "equipSlots");
		assertEquals("the sword is worn", 1, rows[0][2]);
		assertTrue("attack follows the equipment", hero("attack") > attack);
	}
}
