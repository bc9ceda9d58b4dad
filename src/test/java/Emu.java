import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game in MicroEmulator's Headless inside the test JVM, as {@code mvn exec:exec} does
 * (RMS in memory). One game per JVM: surefire forks a JVM per test class.
 * The game's classes live in MicroEmulator's MIDlet class loader: reach them only by name
 * through this class, never directly (that would be another copy with other statics).
 * A path is "field" or "field.field...": a static field of the class, then instance fields or
 * array indices ("npcs.0.posX").
 * Game code (paint, keys) runs on MicroEmulator's event thread; set() and call() run there too.
 */
public final class Emu {
	/** Key codes; digits are '0'..'9', then '*' and '#'. */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static final Object LOCK = new Object();
	private static int frames;
	private static boolean started, wantShot;
	private static BufferedImage shot;

	/** Starts the game once per JVM and waits until it shows a Displayable. */
	public static synchronized void start() {
		if (started) return;
		started = true;
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", "memory", "--logCallLocation", "false", "--device", "device/device.xml",
				"--propertiesjad", "game.jad", "--appclasspath", "target/classes", "GameMIDlet" });
		DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(img -> {
			synchronized (LOCK) {
				frames++;
				if (wantShot) {
					BufferedImage src = (BufferedImage) ((J2SEMutableImage) img).getImage();
					shot = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
					shot.setData(src.getData());
					wantShot = false;
				}
				LOCK.notifyAll();
			}
		});
		waitFor(() -> current() != null, 10000);
	}

	/**
	 * Starts the game again, as a second run of the README's command: MicroEmulator ends the MIDlet
	 * that runs (if any) and loads GameMIDlet in a new class loader (fresh statics); the record
	 * store stays.
	 */
	public static void restart() {
		Object common = read(field(Common.class, "instance"), null);
		((Common) common).initMIDlet(true);
		waitFor(() -> current() instanceof javax.microedition.lcdui.Canvas, 10000);
	}

	/** Starts the game, chooses new game on the title and waits until scene 109's map runs. */
	public static void newGame() {
		start();
		key(FIRE);
		waitFor(() -> state() == 7, 20000);
		frames(12);
	}

	/** From the new game's start tile (10,20), walks to the tile below the NPC at (column, 12) and faces it. */
	public static void faceNpcAbove(int column) {
		walk(UP, 7);
		if (column != 10) {
			walk(column < 10 ? LEFT : RIGHT, Math.abs(column - 10));
		}
		key(UP);
	}

	/** Faces up, talks to the NPC there and confirms every page, choice, hint and popup until the map runs again. */
	public static void talk() {
		key(UP);
		key(FIRE);
		waitFor(() -> state() != 7, 2000);
		confirmUntilMap();
	}

	/** Confirms every page, choice, hint and popup until the map runs again. */
	public static void confirmUntilMap() {
		for (int i = 0; i < 20 && (state() != 7 || !((java.util.Vector<?>) get("GameCanvas", "popups")).isEmpty()); i++) {
			key(FIRE);
			frames(3);
		}
		if (state() != 7) throw new AssertionError("still on screen " + state());
	}

	/** The game's current screen, GameCanvas.state. */
	public static int state() {
		return getInt("GameCanvas", "state");
	}

	/** The current Displayable (the game's GameCanvas), or null. */
	public static Object current() {
		return display().getCurrent();
	}

	/** Presses a key: the canvas gets keyPressed(code) on the event thread, in order with paints. */
	public static void press(int code) {
		display().keyPressed(code);
	}

	/** Releases a key: keyReleased(code). */
	public static void release(int code) {
		display().keyReleased(code);
	}

	/** A tap: press, hold for 2 frames, release, wait 1 frame. */
	public static void key(int code) {
		press(code);
		frames(2);
		release(code);
		frames(1);
	}

	/** Walks the player (npcs[0]) the given number of tiles with an arrow key, and waits until he stops. */
	public static void walk(int key, int tiles) {
		int x = getInt("GameMain", "npcs.0.posX"), y = getInt("GameMain", "npcs.0.posY");
		BooleanSupplier far = () -> Math.abs(getInt("GameMain", "npcs.0.posX") - x) + Math.abs(getInt("GameMain", "npcs.0.posY") - y) > (tiles - 1) * 16;
		press(key);
		waitFor(far, 4000L * tiles);
		release(key);
		waitFor(() -> (getInt("GameMain", "npcs.0.posX") - x) % 16 == 0 && (getInt("GameMain", "npcs.0.posY") - y) % 16 == 0, 2000);
		frames(2);
	}

	/** Waits until the game has painted n more frames (one per ~40 ms tick). */
	public static void frames(int n) {
		synchronized (LOCK) {
			int end = frames + n;
			long deadline = System.currentTimeMillis() + 5000 + 100L * n;
			while (frames < end) {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) throw new AssertionError("the game stopped painting");
				try {
					LOCK.wait(left);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	/** Polls the condition every 10 ms; fails if it is still false after timeoutMs. */
	public static void waitFor(BooleanSupplier condition, long timeoutMs) {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out after " + timeoutMs + " ms");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Writes the next painted frame (240x320) as PNG. */
	public static void screenshot(File png) throws IOException {
		synchronized (LOCK) {
			wantShot = true;
			frames(1);
		}
		ImageIO.write(shot, "png", png);
	}

	/** A game class, as loaded by the MIDlet class loader. */
	public static Class<?> cls(String name) {
		try {
			return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The value at cls.path, e.g. get("GameCanvas", "instance.cursor2"); primitives come boxed. */
	public static Object get(String cls, String path) {
		String[] names = path.split("\\.");
		Object o = read(field(cls(cls), names[0]), null);
		for (int i = 1; i < names.length; i++) {
			if (o == null) throw new NullPointerException(cls + "." + path + ": " + names[i - 1] + " is null");
			o = o.getClass().isArray() ? java.lang.reflect.Array.get(o, Integer.parseInt(names[i])) : read(field(o.getClass(), names[i]), o);
		}
		return o;
	}

	/** get() of a numeric field, as int. */
	public static int getInt(String cls, String path) {
		return ((Number) get(cls, path)).intValue();
	}

	/** Sets cls.path; a Number is converted to the field's type: set("GameCanvas", "state", 3). */
	public static void set(String cls, String path, Object value) {
		int dot = path.lastIndexOf('.');
		Object o = dot < 0 ? null : get(cls, path.substring(0, dot));
		if (dot > 0 && o == null) throw new NullPointerException(cls + "." + path.substring(0, dot) + " is null");
		Field f = field(dot < 0 ? cls(cls) : o.getClass(), path.substring(dot + 1));
		onEventThread(() -> {
			f.set(o, coerce(f.getType(), value));
			return null;
		});
	}

	/** Calls the static method with that name and argument count; Numbers are converted as in set(). */
	public static Object call(String cls, String method, Object... args) {
		for (Method m : cls(cls).getDeclaredMethods()) {
			Class<?>[] types = m.getParameterTypes();
			if (!m.getName().equals(method) || types.length != args.length) continue;
			Object[] a = new Object[args.length];
			for (int i = 0; i < a.length; i++) a[i] = coerce(types[i], args[i]);
			m.setAccessible(true);
			return onEventThread(() -> m.invoke(null, a));
		}
		throw new IllegalArgumentException("no method " + cls + "." + method + " with " + args.length + " args");
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Runs c on the event thread, between paints and keys, and returns its result. */
	private static Object onEventThread(Callable<Object> c) {
		FutureTask<Object> task = new FutureTask<>(c);
		display().getDisplay().callSerially(task);
		try {
			return task.get(5, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			Throwable t = e.getCause() instanceof InvocationTargetException ? e.getCause().getCause() : e.getCause();
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Class<?> c, String name) {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new IllegalArgumentException("no field " + name);
	}

	private static Object read(Field f, Object o) {
		try {
			return f.get(o);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static Object coerce(Class<?> t, Object v) {
		if (!(v instanceof Number)) return v;
		Number n = (Number) v;
		return t == byte.class ? n.byteValue() : t == short.class ? n.shortValue() : t == int.class ? n.intValue() : v;
	}
}
