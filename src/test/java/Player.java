import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GameMIDlet in MicroEmulator (headless, 240x320, record store in memory) the
 * way the emulator starts it, presses keys through the emulator's display as a player does, and
 * reads the game's state. The game's classes live in the emulator's MIDlet class loader (which
 * rewrites their resource look-ups), so they are reached by reflection. One emulator per JVM:
 * surefire forks a JVM per test class.
 */
class Player {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final int KEY_0 = 48, KEY_5 = 53, KEY_9 = 57, KEY_STAR = 42;

	static void start() {
		Headless.main(new String[] { "--resizableDevice", "240", "320", "GameMIDlet" });
		waitUntil("the canvas is shown", new Check() {
			public boolean ok() {
				return display() != null && display().getCurrent() != null
						&& display().getCurrent() == get("GameCanvas", "current");
			}
		}, 20000);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Press and release a key, then give the game a few frames. */
	static void press(int key) {
		display().keyPressed(key);
		pause(90);
		display().keyReleased(key);
		pause(250);
	}

	/** Hold a key down for the given time (walking). */
	static void hold(int key, long ms) {
		display().keyPressed(key);
		pause(ms);
		display().keyReleased(key);
		pause(150);
	}

	static int state() {
		return num("GameCanvas", "gameState");
	}

	static void waitState(final int state, long ms) {
		waitUntil("screen state " + state, new Check() {
			public boolean ok() {
				return state() == state;
			}
		}, ms);
	}

	/** Boot screens -3 -> -2 -> -1 -> 12 (sound question: no) -> -20 loading -> 2 title menu. */
	static void toTitle() {
		start();
		press(FIRE);
		waitState(12, 20000);
		press(RIGHT_SOFT);
		waitState(2, 20000);
	}

	/** Title menu entry 0 (new game) -> scene 0 -> map play (7). */
	static void newGame() {
		while (num("GameCanvas", "frameCount") != 0) {
			press(LEFT);
		}
		press(FIRE);
		waitState(7, 30000);
		pause(500);
	}

	/** Waits until the message box overlay (which ignores keys) has closed by itself. */
	static void waitMessageClosed() {
		waitUntil("the message box to close", new Check() {
			public boolean ok() {
				return !((Boolean) get("GameCanvas", "busy")).booleanValue();
			}
		}, 5000);
	}

	/** The state once it has stayed the same for 400 ms (scripts pass through states). */
	static int settledState() {
		int s = state();
		for (long end = System.currentTimeMillis() + 400; System.currentTimeMillis() < end; pause(20)) {
			if (state() != s) {
				s = state();
				end = System.currentTimeMillis() + 400;
			}
		}
		return s;
	}

	/** Presses confirm (5) until the game rests in the given state (dialog pages, choices). */
	static void confirmUntil(int state) {
		for (int i = 0; i < 30 && settledState() != state; i++) {
			press(KEY_5);
		}
		waitState(state, 1000);
	}

	/** From the start of scene 0: up to (9,16), face the elder on the left, take his gifts. */
	static void takeElderGift() {
		press(UP);
		press(UP);
		press(LEFT);
		press(KEY_5);
		waitState(10, 2000);
		confirmUntil(50);
		press(KEY_5);
		confirmUntil(7);
	}

	/** Faces the NPC next to the hero with an arrow key, talks, and picks an entry of its choice list. */
	static void talkAndChoose(int faceKey, int choice) {
		press(faceKey);
		press(KEY_5);
		waitState(50, 2000);
		for (int i = 0; i < choice; i++) {
			press(DOWN);
		}
		press(KEY_5);
	}

	/** Map -> in-game menu (92) -> party member (33) -> the first member's status tab (28). */
	static void openMemberStatus() {
		press(LEFT_SOFT);
		waitState(92, 2000);
		press(FIRE);
		waitState(33, 1000);
		press(FIRE);
		waitState(28, 1000);
	}

	/** Items tab (26): the first entry's "use" button, on to the choice of a member (31). */
	static void openItemTarget() {
		press(FIRE);
		waitState(29, 1000);
		press(DOWN);
		press(FIRE);
		waitState(31, 1000);
	}

	/** Back key until the map (7) is reached. */
	static void backToMap() {
		for (int i = 0; i < 5 && settledState() != 7; i++) {
			press(RIGHT_SOFT);
		}
		waitState(7, 1000);
	}

	/** Count of the bag entry ("itemBag" or "equipBag") holding the given id, or 0. */
	static int count(String bag, int id) {
		java.util.Vector v = (java.util.Vector) get("GameMain", bag);
		for (int i = 0; i < v.size(); i++) {
			byte[] e = (byte[]) v.elementAt(i);
			if (e[2] == id) {
				return e[0];
			}
		}
		return 0;
	}

	// ---- reading the game (by reflection into the MIDlet's class loader) ----

	static Class<?> cls(String name) {
		try {
			return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	static Field field(Class<?> c, String name) throws NoSuchFieldException {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// try the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** A static field of a game class. */
	static Object get(String cls, String name) {
		try {
			return field(cls(cls), name).get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A field of a game object (or an element, for arrays: name "3"). */
	static Object get(Object obj, String name) {
		try {
			if (obj.getClass().isArray()) {
				return Array.get(obj, Integer.parseInt(name));
			}
			return field(obj.getClass(), name).get(obj);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Follows a path such as "fighters.0.hp" from a static field. */
	static Object path(String cls, String path) {
		String[] parts = path.split("\\.");
		Object o = get(cls, parts[0]);
		for (int i = 1; i < parts.length; i++) {
			o = get(o, parts[i]);
		}
		return o;
	}

	static int num(String cls, String path) {
		return ((Number) path(cls, path)).intValue();
	}

	static void set(String cls, String name, Object value) {
		try {
			field(cls(cls), name).set(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Sets a field of a game object (test set-up, e.g. a wounded member). */
	static void set(Object obj, String name, Object value) {
		try {
			field(obj.getClass(), name).set(obj, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Object call(Object target, String cls, String method, Object... args) {
		try {
			for (Method m : cls(cls).getDeclaredMethods()) {
				if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			}
			throw new NoSuchMethodException(method);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	interface Check {
		boolean ok();
	}

	static void waitUntil(String what, Check check, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
			}
			pause(20);
		}
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
