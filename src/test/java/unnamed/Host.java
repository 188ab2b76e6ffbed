package unnamed;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts Engine.Midlet headless in MicroEmulator inside the test JVM (one MIDlet a JVM: surefire forks
 * a JVM per test class) and reaches the game's classes, which live in the emulator's MIDlet class loader.
 */
final class Host {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
	static final List<String> requests = new ArrayList<String>();
	private static J2SEMutableImage image;
	private static volatile List<String> text = new ArrayList<String>();
	private static final List<String> seen = new ArrayList<String>();

	private Host() {
	}

	/** Starts the MIDlet on a 240x320 device; extra emulator arguments (e.g. "--rms", "file") go first. */
	static void start(String... args) throws Exception {
		final DisplayComponent dc = new NoUiDisplayComponent() {
			public void repaintRequest(int x, int y, int w, int h) {
				if (image == null) {
					J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
					image = new J2SEMutableImage(d.getFullWidth(), d.getFullHeight());
				}
				List<String> drawn = new ArrayList<String>();
				java.awt.Graphics2D g = new TextGraphics((java.awt.Graphics2D) image.getImage().getGraphics(), drawn);
				((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).paintDisplayable(g, x, y, w, h);
				g.dispose();
				text = drawn;
				synchronized (seen) {
					seen.addAll(drawn);
				}
			}

			public org.microemu.device.MutableImage getDisplayImage() {
				return image;
			}
		};
		final InputMethod im = new J2SEInputMethod();
		final FontManager fm = new J2SEFontManager();
		final DeviceDisplay[] dd = new DeviceDisplay[1];
		EmulatorContext ctx = new EmulatorContext() {
			public DisplayComponent getDisplayComponent() { return dc; }
			public InputMethod getDeviceInputMethod() { return im; }
			public DeviceDisplay getDeviceDisplay() { return dd[0]; }
			public FontManager getDeviceFontManager() { return fm; }
			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}
			public boolean platformRequest(String url) {
				requests.add(url);
				return false;
			}
		};
		dd[0] = new J2SEDeviceDisplay(ctx);
		List<String> params = new ArrayList<String>();
		params.add("--rms");
		params.add("memory");
		for (String a : args) params.add(a);
		params.add("--logCallLocation");
		params.add("false");
		params.add("--resizableDevice");
		params.add("240");
		params.add("320");
		params.add("Engine.Midlet");
		Common common = new Common(ctx);
		common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		common.initMIDlet(true);
		await("the MIDlet shows its canvas", () -> display() != null && display().getCurrent() != null, 30000);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/**
	 * Presses and releases a key as a user does. The emulator hands keys on from its event thread:
	 * the press is awaited on the canvas (which drops keys while it switches scenes) and held over a
	 * whole game tick (the tick under way may have read the keys already), and so is the release.
	 * Sets the mark of seen().
	 */
	static void key(int code) throws Exception {
		mark();
		Object canvas = get("Engine.Midlet.canvas");
		display().keyPressed(code);
		if (canvas == null) { // the game has ended
			display().keyReleased(code);
			return;
		}
		long end = System.currentTimeMillis() + 1000;
		while (num(get(canvas, "lastKey")) != code && !(Boolean) get(canvas, "transitioning") && System.currentTimeMillis() < end) {
			Thread.sleep(2);
		}
		ticks(2);
		display().keyReleased(code);
		end = System.currentTimeMillis() + 1000;
		while (num(get(canvas, "lastKey")) != 0 && System.currentTimeMillis() < end) {
			Thread.sleep(2);
		}
		ticks(2);
	}

	/** Waits for n game ticks: MainCanvas counts them in tickCount (reset once a second). */
	static void ticks(int n) throws Exception {
		Object canvas = get("Engine.Midlet.canvas");
		if (canvas == null) return;
		long last = (Long) get(canvas, "tickCount");
		long end = System.currentTimeMillis() + 2000; // no ticks while the canvas switches scenes
		while (n > 0 && System.currentTimeMillis() < end) {
			Thread.sleep(5);
			long now = (Long) get(canvas, "tickCount");
			if (now != last) {
				last = now;
				n--;
			}
		}
	}

	static void keys(int... codes) throws Exception {
		for (int c : codes) key(c);
	}

	static void await(String what, Callable<Boolean> cond, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!Boolean.TRUE.equals(cond.call())) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting until " + what + "; the screen shows: " + text());
			Thread.sleep(40);
		}
	}

	static Class<?> type(String name) throws Exception {
		return Class.forName(name.indexOf('.') < 0 ? "unnamed." + name : name, true,
				MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
	}

	private static Field field(Class<?> c, String name) throws Exception {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** A static field, "Class.field", of a game class. */
	static Object get(String path) throws Exception {
		int dot = path.lastIndexOf('.');
		return field(type(path.substring(0, dot)), path.substring(dot + 1)).get(null);
	}

	/** A field of a game object. */
	static Object get(Object obj, String name) throws Exception {
		return field(obj.getClass(), name).get(obj);
	}

	static void set(Object obj, String name, Object value) throws Exception {
		field(obj.getClass(), name).set(obj, value);
	}

	/** Calls a method of a game object, or a static one when obj is a class name. */
	static Object call(Object obj, String name, Object... args) throws Exception {
		Class<?> c = obj instanceof String ? type((String) obj) : obj.getClass();
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(obj instanceof String ? null : obj, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The scene MainCanvas runs now. */
	static Object scene() throws Exception {
		return get(get("Engine.Midlet.canvas"), "currentScene");
	}

	static int num(Object value) {
		return ((Number) value).intValue();
	}

	/** The strings the last paint drew on the screen, in drawing order. */
	static String text() {
		StringBuilder b = new StringBuilder();
		for (String s : text) b.append(s);
		return b.toString();
	}

	/** Forgets the text painted so far: seen() then holds what is painted from here on. */
	static void mark() {
		synchronized (seen) {
			seen.clear();
		}
	}

	/** The strings of every paint since the mark (the last key), in drawing order. */
	static String seen() {
		StringBuilder b = new StringBuilder();
		synchronized (seen) {
			for (String s : seen) b.append(s);
		}
		return b.toString();
	}

	static void awaitText(String part, long ms) throws Exception {
		await("the screen shows " + part, () -> text().contains(part), ms);
	}

	/** The device screen as last painted. */
	static BufferedImage screen() {
		J2SEMutableImage img = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		BufferedImage b = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
		b.getGraphics().drawImage(img.getImage(), 0, 0, null);
		return b;
	}
}
