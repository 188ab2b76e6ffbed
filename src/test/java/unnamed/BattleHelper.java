package unnamed;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;

/** Starts battles as the world does (party in GameEngine.squad, units added to BattleScene, state 17). */
abstract class BattleHelper {

	/** Starts a new game from the title as a user does and plays through the opening onto the map. */
	static void startGame() throws Exception {
		Menu.start(false);
		Menu.choose(0);
		onTheMap();
	}

	/** Presses FIRE through story texts and messages until the player walks the map. */
	static void onTheMap() throws Exception {
		Host.await("the map with no script running", () -> {
			Object e = engine();
			if (e == null || Host.scene() != e) {
				if (Host.scene() == Menu.scene()) Host.key(Host.FIRE); // the save slot, then 新的开始
				return false;
			}
			if (Host.get(e, "panel") != null) {
				Host.key(Host.FIRE);
				return false;
			}
			return Host.get(e, "mapView") != null && ((Vector<?>) Host.get(Host.get(e, "scriptQueue"), "items")).isEmpty()
					&& Host.num(Host.get(e, "state")) == 1;
		}, 60000);
	}

	/** Presses FIRE through the battle's end until the map scene is back. */
	static void leaveTheBattle() throws Exception {
		Host.await("back on the map", () -> {
			if (Host.scene() == engine()) return true;
			Host.key(Host.FIRE);
			return false;
		}, 10000);
	}

	static Object canvas() throws Exception {
		return Host.get("Engine.Midlet.canvas");
	}

	static Object battle() throws Exception {
		return Host.get("BattleScene.instance");
	}

	static Object engine() throws Exception {
		return Host.get("GameEngine.instance");
	}

	static Object unit(int id, boolean enemy) throws Exception {
		return Host.type("BattleUnit").getConstructor(int.class, boolean.class).newInstance(id, enemy);
	}

	/** Party ids (own), enemy ids, background, adviser type id (-1 none); autoBattle = random battle. */
	/**
	 * Calls a game method (static when obj is a class name) through a method handle: repeated
	 * Method.invoke calls make the JDK generate an accessor the MIDlet class loader cannot load.
	 */
	static Object call(Object obj, String name, Object... args) throws Exception {
		Class<?> c = obj instanceof String ? Host.type((String) obj) : obj.getClass();
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					MethodHandle h = MethodHandles.lookup().unreflect(m);
					if (!Modifier.isStatic(m.getModifiers())) h = h.bindTo(obj);
					try {
						return h.invokeWithArguments(args);
					} catch (Exception | Error e) {
						throw e;
					} catch (Throwable t) {
						throw new RuntimeException(t);
					}
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Starts a battle from the map as a map enemy does (PathWalker.startBattle): the squad (party ids,
	 * the adviser appointed as the appoint screen does) then the enemies, the background, and
	 * GameEngine state 17, which hands over to the battle. random = a map-enemy battle.
	 */
	@SuppressWarnings("unchecked")
	static void begin(int[] party, int[] enemies, int mapId, int adviser, boolean random) throws Exception {
		onTheMap();
		Object engine = engine();
		Vector<Object> sprites = (Vector<Object>) Host.get(engine, "squad");
		sprites.removeAllElements();
		for (int id : party) sprites.addElement(unit(id, false));
		Object b = battle();
		call(b, "selectAdvisor", adviser);
		for (Object u : sprites) call(b, "addUnit", u);
		for (int id : enemies) call(b, "addUnit", unit(id, true));
		Host.set(b, "mapId", (short) mapId);
		Host.set(b, "autoBattle", random);
		call(engine, "setState", (byte) 17);
		awaitLoaded();
	}

	static void awaitLoaded() throws Exception {
		Host.await("the battle has loaded", () -> {
			Object b = battle();
			return Host.scene() == b && Host.get(b, "dialog") != null && Host.num(Host.get(b, "state")) == 1
					&& Host.get(b, "activePanel") != null && Host.get(canvas(), "transitioning").equals(false);
		}, 20000);
	}

	/** Presses keys and leaves the battle two more ticks to act on each. */
	static void press(int... codes) throws Exception {
		for (int c : codes) {
			Host.key(c);
			Host.ticks(2);
		}
	}

	/** The panel (by its BattleScene field) and list field; moves its cursor to row with UP/DOWN. */
	static void row(String panel, String list, int row) throws Exception {
		Object l = Host.get(Host.get(battle(), panel), list);
		for (int i = 0; i < 20; i++) {
			int c = Host.num(Host.get(l, "cursor"));
			if (c == row) return;
			press(c < row ? Host.DOWN : Host.UP);
		}
		throw new AssertionError(panel + " cursor does not reach row " + row);
	}

	/** Waits until the message window of state s has closed: it closes by itself and takes no keys
	 * (a key held as it closes would act on the panel behind it). */
	static void dismiss(int s) throws Exception {
		Host.await("message " + s + " closes", () -> state() != s, 30000);
	}

	static int energy() throws Exception {
		return Host.num(Host.get(battle(), "energy"));
	}

	static int state() throws Exception {
		return Host.num(Host.get(battle(), "state"));
	}

	/** Waits for state s with its panel (menu) on screen, ready for keys. */
	static void awaitPanel(int s) throws Exception {
		Host.await("battle state " + s + " with its panel", () -> state() == s && Host.get(battle(), "activePanel") != null, 20000);
	}

	static void awaitState(int s, long ms) throws Exception {
		Host.await("battle state " + s, () -> state() == s, ms);
	}

	@SuppressWarnings("unchecked")
	static Vector<Object> units() throws Exception {
		return (Vector<Object>) Host.get(battle(), "units");
	}

	static long hp(Object unit) throws Exception {
		return ((long[]) Host.get(unit, "stats"))[3];
	}
}
