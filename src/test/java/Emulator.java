import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test harness: runs GameMIDlet headless on MicroEmulator (176x208 device, record stores in
 * memory), presses the phone's buttons and reads the game's state. Every start loads the game's
 * classes afresh, as a new launch of the MIDlet does, while the record stores stay.
 */
public class Emulator {

	/**
	 * Built once by init; later starts reuse its device and only swap the record store manager.
	 */
	private static Common common;
	/**
	 * Set by whichever thread calls notifyDestroyed and read by the test thread, hence volatile.
	 */
	private static volatile MIDlet destroyed;
	/** Resources that the game's class loader does not find, as if left out of the jar. */
	private static java.util.List<String> missing = java.util.Collections.emptyList();
	public final MIDlet midlet;

	private Emulator(MIDlet midlet) {
		this.midlet = midlet;
	}

	/** The emulator as MicroEmulator's own Headless builds it, minus the launcher on exit. */
	public static synchronized void init() throws Exception {
		// A second call keeps the first emulator and device.
		if (common != null) {
			return;
		}
		final DisplayComponent screen = new NoUiDisplayComponent();
		final InputMethod input = new J2SEInputMethod();
		final FontManager fonts = new J2SEFontManager();
		EmulatorContext context = new EmulatorContext() {
			private final DeviceDisplay display = new J2SEDeviceDisplay(this);

			public DisplayComponent getDisplayComponent() { return screen; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fonts; }
			public boolean platformRequest(String url) { return false; }

			public InputStream getResourceAsStream(String name) {
				MIDlet m = MIDletBridge.getCurrentMIDlet();
				// Resolves against the running MIDlet's class, so the game's resources come
				// through its own loader and the missing list applies. Before any MIDlet exists,
				// the test's classpath answers.
				return (m != null ? m.getClass() : Emulator.class).getResourceAsStream(name);
			}
		};
		common = new Common(context) {
			public void notifyDestroyed(MIDletContext ctx) {
				// Records which MIDlet ended instead of exiting. isDestroyed compares by identity,
				// so an earlier launch ending never counts for a later one.
				destroyed = ctx.getMIDlet();
			}
		};
		common.setRecordStoreManager(new MemoryRecordStoreManager());
		common.setDevice(DeviceImpl.create(context, Emulator.class.getClassLoader(), "device/176x208.xml",
				J2SEDevice.class));
	}

	/**
	 * Starts GameMIDlet from freshly loaded classes, with empty record stores and these resources
	 * gone.
	 */
	public static Emulator start(String... missingResources) throws Exception {
		init();
		missing = java.util.Arrays.asList(missingResources);
		// A new manager empties every record store. restart does not do this, which is how saves
		// outlive it.
		common.setRecordStoreManager(new MemoryRecordStoreManager());
		return launch();
	}

	/** A GameMIDlet of the test's own classes, built but not started: no game thread runs it. */
	public static MIDlet create() throws Exception {
		init();
		common.setRecordStoreManager(new MemoryRecordStoreManager());
		MIDletContext ctx = new MIDletContext();
		// The MIDlet is built while this context is the thread's own. It is cleared afterwards so
		// it does not attach to a later MIDlet built on this thread.
		MIDletBridge.setThreadMIDletContext(ctx);
		// Class.forName uses the test's own loader, so tests can cast the result to the game's
		// classes and set their static fields.
		MIDlet m = (MIDlet) Class.forName("GameMIDlet").getDeclaredConstructor().newInstance();
		MIDletBridge.setCurrentMIDlet(m);
		MIDletBridge.setThreadMIDletContext(null);
		return m;
	}

	/** Ends this MIDlet and starts the game again, as a new launch on the same phone. */
	public Emulator restart() throws Exception {
		// close returns at once when the MIDlet already called notifyDestroyed, e.g. after Salir.
		close();
		return launch();
	}

	private static Emulator launch() throws Exception {
		URL classes = new File("target/classes").toURI().toURL();
		// Child-first for the game: any class file under target/classes is defined here, so every
		// launch starts with fresh static fields. MIDP, MicroEmulator and JUnit come from the
		// parent.
		ClassLoader fresh = new URLClassLoader(new URL[] {classes}, Emulator.class.getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				synchronized (getClassLoadingLock(name)) {
					// A class this loader already defined must be returned as is, since defining
					// it twice throws LinkageError.
					Class<?> c = findLoadedClass(name);
					if (c == null && findResource(name.replace('.', '/') + ".class") != null) {
						c = findClass(name);
					}
					return c != null ? c : super.loadClass(name, resolve);
				}
			}

			public URL getResource(String name) {
				// Loader names carry no leading slash, while the missing list uses one, so
				// "/goal.ott" hides goal.ott.
				return missing.contains("/" + name) ? null : super.getResource(name);
			}
		};
		MIDletContext ctx = new MIDletContext();
		MIDletBridge.setThreadMIDletContext(ctx);
		MIDlet m = (MIDlet) fresh.loadClass("GameMIDlet").getDeclaredConstructor().newInstance();
		MIDletBridge.setCurrentMIDlet(m);
		ctx.getMIDletAccess().startApp();
		MIDletBridge.setThreadMIDletContext(null);
		Emulator e = new Emulator(m);
		// A launch counts only once the title is on screen, within 3 s.
		e.waitForScreen("TitleScreen", 3000);
		return e;
	}

	/** The MIDlet has called notifyDestroyed. */
	public boolean isDestroyed() {
		return destroyed == midlet;
	}

	/** Ends this MIDlet the way the platform does (destroyApp), so that another can start. */
	public void close() throws Exception {
		if (isDestroyed()) {
			return;
		}
		// destroyApp runs on its own thread so that a hang is bounded by the 5 s join rather than
		// blocking the test run.
		Thread t = new Thread(() -> {
			try {
				MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		t.join(5000);
		if (t.isAlive()) {
			throw new AssertionError("destroyApp did not return within 5 s");
		}
	}

	// --- keys -----------------------------------------------------------------------------------

	private static J2SEButton button(String name) {
		// Linear search by button name; an unknown name throws with the name as message.
		for (Object b : DeviceFactory.getDevice().getButtons()) {
			if (((J2SEButton) b).getName().equals(name)) {
				return (J2SEButton) b;
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** Presses a phone button (SOFT1, SOFT2, SELECT, UP, DOWN, LEFT, RIGHT, 0..9). */
	public void press(String name) {
		((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(button(name), '\0');
	}

	/**
	 * Releases a button and waits until the late release has arrived, so it cannot land after the
	 * next press.
	 */
	public void release(String name) throws Exception {
		((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(button(name), '\0');
		Thread.sleep(80); // the emulator delivers a release 50 ms late
	}

	/** Presses and releases a button, holding it for the given time. */
	public void key(String name, long holdMillis) throws Exception {
		press(name);
		Thread.sleep(holdMillis);
		release(name);
	}

	public void key(String name) throws Exception {
		// A 30 ms hold plus the 80 ms wait in release: about 110 ms per key.
		key(name, 30);
	}

	/** Types text into the focused text field, one key per letter (a..z). */
	public void type(String text) throws Exception {
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		// Keypad letters, each group after its digit. A letter's button is the nearest digit
		// before it: 'e' sits at 6, and the walk back stops at '3' at 4.
		String keys = "2abc3def4ghi5jkl6mno7pqrs8tuv9wxyz";
		for (char c : text.toCharArray()) {
			// Only a..z work here: any other character gives -1, and charAt throws.
			int i = keys.indexOf(c);
			while (!Character.isDigit(keys.charAt(i))) {
				i--;
			}
			J2SEButton b = button(keys.substring(i, i + 1));
			input.buttonPressed(b, c);
			input.buttonReleased(b, c);
		}
		Thread.sleep(100);
	}

	/** Moves the selection of the List on screen to the entry with this label and chooses it. */
	public void choose(String label) throws Exception {
		List list = (List) current();
		// With duplicate labels the last one wins, since the loop does not stop at a match.
		int target = -1;
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(label)) {
				target = i;
			}
		}
		if (target < 0) {
			throw new AssertionError("no '" + label + "' in " + labels(list));
		}
		// One step per key, so a far entry costs about 110 ms per row.
		while (list.getSelectedIndex() != target) {
			key(list.getSelectedIndex() < target ? "DOWN" : "UP");
		}
		key("SELECT");
	}

	public static String labels(List list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			// Gives "[a, b]", or "[]" for an empty List. waitForMenu matches the closing "Salir]".
			s.append(i == 0 ? "" : ", ").append(list.getString(i));
		}
		return "[" + s + "]";
	}

	// --- screen and state -----------------------------------------------------------------------

	/** The Displayable on screen once the pending display changes have been applied. */
	public Displayable current() throws Exception {
		Display display = Display.getDisplay(midlet);
		final CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after the display changes queued before it, so getCurrent sees them
		// applied.
		display.callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		// A timeout is not an error here: whatever is on screen after 5 s is returned.
		done.await(5, TimeUnit.SECONDS);
		return display.getCurrent();
	}

	/** A condition on the game's state. */
	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Polls until the condition holds; fails with the message after the timeout. */
	public static void waitFor(String what, long millis, Condition condition) throws Exception {
		// The condition is checked before the deadline, so one already true returns at once even
		// with a zero timeout. The last check may come up to 20 ms past the deadline.
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Waits for a screen: a List or Form by title, or a game screen by class name. */
	public void waitForScreen(final String titleOrClass, long millis) throws Exception {
		waitFor("screen " + titleOrClass, millis, () -> {
			Displayable d = current();
			// The game's classes are in the default package, so a class name such as TitleScreen
			// compares directly with getName.
			return d != null && (titleOrClass.equals(d.getTitle()) || d.getClass().getName().equals(titleOrClass));
		});
	}

	/** Waits for the game's menu: the List that ends with Exit. */
	public void waitForMenu(long millis) throws Exception {
		waitFor("the menu", millis, () -> current() instanceof List && labels((List) current()).endsWith("Salir]"));
	}

	// --- reflection on the game's objects -------------------------------------------------------

	private static Field field(Object o, String name) throws Exception {
		// A Class argument means its static fields; a field of the Class object itself cannot be
		// reached this way.
		Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
		// Walks up the superclasses so inherited private fields are found. A field hidden by a
		// subclass field of the same name is never reached.
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** A field of an object, or a static field when o is a Class. */
	public static Object get(Object o, String name) throws Exception {
		return field(o, name).get(o instanceof Class ? null : o);
	}

	public static int getInt(Object o, String name) throws Exception {
		// Goes through Number so byte, short and long fields read too; a long is cut to int.
		return ((Number) get(o, name)).intValue();
	}

	public static void set(Object o, String name, Object value) throws Exception {
		field(o, name).set(o instanceof Class ? null : o, value);
	}

	public static Object call(Object o, String name, Object... args) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// Matches on name and argument count only. Among overloads of the same count, the
				// first one getDeclaredMethods lists is called, and that order is not fixed.
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(o, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** A class of the running game (its own loader), e.g. for static fields. */
	public Class<?> gameClass(String name) throws Exception {
		// Goes through this launch's loader. The test's own copy of the class has separate static
		// fields that this game never touches.
		return midlet.getClass().getClassLoader().loadClass(name);
	}

	public Object titleScreen() throws Exception {
		return get(midlet, "titleScreen");
	}

	public Object match() throws Exception {
		return get(midlet, "matchCanvas");
	}

	// --- a match, the way a player gets there ---------------------------------------------------

	/** An int field of the match screen. */
	public int match(String field) throws Exception {
		return getInt(match(), field);
	}

	/** From the title: New game, the mode, our team and (in a friendly) the rival, to kick-off. */
	public void newMatch(String mode, String team, String rival) throws Exception {
		key("SOFT1");
		waitForMenu(3000);
		choose("Nuevo juego");
		waitForScreen("Modo de juego", 5000);
		choose(mode);
		waitForScreen("Elige tu equipo", 5000);
		choose(team);
		if (rival != null) {
			waitForScreen("Elige rival", 5000);
			choose(rival);
		}
		// screenState 5 is the start screen. 6, the next rival, is shown only in the cup (no
		// rival).
		waitFor("the start screen", 8000, () -> match("screenState") == 5);
		key("5");
		if (rival == null) {
			waitFor("the next rival", 8000, () -> match("screenState") == 6);
			key("5");
		}
		kickOff();
	}

	/**
	 * When set, the pauses before a kick-off (2 s), after a goal and at the end of a half (3 s) are
	 * cut short by moving the match's state timer on.
	 */
	public boolean hurry;

	/** Waits for the state's pause to pass (or cuts it short when hurried). */
	private void pause(String what, Condition state, int millis) throws Exception {
		// Waits for the state first, so the timer bumped is the new state's and not one left over
		// from before.
		waitFor(what, 10000, state);
		if (hurry) {
			Object m = match();
			// Written under the match's monitor, as setClock and ballInGoal do. max never moves
			// the timer back: with millis 2000 it becomes at least 2001.
			synchronized (m) {
				set(m, "stateTime", Math.max(millis + 1, getInt(m, "stateTime")));
			}
		}
		waitFor(what, 5000, () -> match("stateTime") > millis);
	}

	/** Waits until the whistle may be blown, then blows it with a key. */
	public void kickOff() throws Exception {
		// screenState 0 with gameState 3 is the 2 s wait before a kick-off.
		pause("kick-off", () -> match("screenState") == 0 && match("gameState") == 3, 2000);
		key("5");
		// gameState 0 is play.
		waitFor("play", 3000, () -> match("gameState") == 0);
	}

	/** Sets the clock of a match screen (to reach the end of a half sooner). */
	public static void setClock(Object match, int minutes, int seconds) throws Exception {
		// Both fields are written in one block on the match's monitor, so a reader holding that
		// monitor never sees a half-set clock.
		synchronized (match) {
			set(match, "minutes", minutes);
			set(match, "seconds", seconds);
		}
	}

	/** Puts the ball loose and still in a goal mouth: the top goal is the one we attack. */
	public static void ballInGoal(Object match, boolean top) throws Exception {
		// The previous position equals the current one and the flight time is zero, so the ball is
		// left with no movement.
		synchronized (match) {
			// Positions are fixed point with 7 fraction bits (tests shift back with >> 7). Minus
			// binds tighter than <<: a ball 8 wide gives (128 - 4) << 7 = 15872, centring its
			// width on x 128.
			int x = 128 - getInt(match, "ballWidth") / 2 << 7;
			// For the top goal the ball's bottom edge ends at 63; for the bottom goal its top edge
			// sits at 481.
			int y = (top ? 63 - getInt(match, "ballHeight") : 481) << 7;
			set(match, "ballHeld", false);
			set(match, "flightTimeLeft", 0);
			set(match, "ballXFixed", x);
			set(match, "ballPrevXFixed", x);
			set(match, "ballYFixed", y);
			set(match, "ballPrevYFixed", y);
		}
	}

	/** The score of a match screen, ours first. */
	public static String score(Object match) throws Exception {
		// Index 0 is ours, index 1 the rival's.
		int[] scores = (int[]) get(match, "scores");
		return scores[0] + "-" + scores[1];
	}

	/** The record CupSave: round, our team, score. */
	public static int[] cupSave() throws Exception {
		// With create false, this throws when no cup has been saved. Record 1 is copied into
		// memory, so the store can be closed before the ints are read.
		RecordStore store = RecordStore.openRecordStore("CupSave", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		return new int[] {in.readInt(), in.readInt(), in.readInt()};
	}

	/** The match clock in seconds. */
	public int clock() throws Exception {
		// 1:30 gives 90.
		return match("minutes") * 60 + match("seconds");
	}

	/** Waits out the pause after a goal and takes the next kick-off. */
	public void restartAfterGoal() throws Exception {
		// A non-zero goalResult marks the pause after a goal.
		pause("the pause after a goal", () -> match("goalResult") != 0, 3000);
		key("5");
		kickOff();
	}

	/** Lets the clock of this half run out and waits until a key goes on; returns the new state. */
	public int endHalf() throws Exception {
		// One second is left, so the half ends after about a second of play.
		setClock(match(), 0, 1);
		pause("the end of the half", () -> match("gameState") != 0, 3000);
		return match("gameState");
	}
}
