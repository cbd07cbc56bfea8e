/*
 * Base full-screen canvas for the title and match screens. It keeps a per-frame clock and draws a
 * blank screen while inactive. It replaces the platform's soft-key menu with an IMPLICIT List
 * built from its own priority-ordered command Vector. Soft keys open the list; choosing an entry
 * forwards the matching Command to the listener given to setCommandListener, and Back returns to
 * the canvas. The game thread calls tick, which measures the time since the last tick, smooths it
 * in advanceTime and passes it to the subclass's update. The Command objects and the three-byte
 * settings array are static and loaded once from the "AppData" record store, so all screens share
 * them.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class MenuScreen extends FullCanvas implements CommandListener {

	/**
	 * Starts true, so tick only sleeps until start or resume is called.
	 */
	private boolean stopped = true;
	protected GameMIDlet midlet;
	public boolean active = false;
	/**
	 * Five running sums of frame deltas, each zeroed when read, so after warm-up every slot covers
	 * the last five frames.
	 */
	private int[] frameTimes;
	private int averageTime;
	private int frameIndex;
	private int sampleStep;
	private int maxStep;
	private int elapsed;
	public static Command newGameCommand;
	public static Command continueCommand;
	public static Command helpCommand;
	public static Command exitCommand;
	public static Command closeCommand;
	public static Command aboutCommand;
	public static Command soundOnCommand;
	public static Command soundOffCommand;
	public static Command scoresCommand;
	public static Command submitCommand;
	/**
	 * Persisted as record 1 of "AppData"; index 1 is the sound switch, with 1 meaning on.
	 */
	public static byte[] settings = {1, 1, 1};
	/**
	 * Which sound command this screen's list currently holds; refreshCommands compares it with
	 * settings[1].
	 */
	public byte soundSetting;
	public static boolean continueEnabled = false;
	private List menuList;
	/**
	 * Commands sorted by priority. They are shown only through menuList, because addCommand and
	 * removeCommand below do not call the platform's versions.
	 */
	private Vector commands;
	private Command listBackCommand;
	private Command listSelectCommand;
	private CommandListener commandListener;
	private long lastTime;
	private int frameCounter = 0;

	public MenuScreen() {
		frameTimes = new int[5];
		averageTime = 20;
		maxStep = 500;
		sampleStep = 20;
	}

	public void setMidlet(GameMIDlet game) {
		midlet = game;
	}

	public void initScreen(Object param) throws Exception {
		listBackCommand = new Command(midlet.getString(5), Command.BACK, 2);
		listSelectCommand = new Command(midlet.getString(19), Command.OK, 1);
		menuList = new List("StreetSoccer", List.IMPLICIT);
		menuList.addCommand(listBackCommand);
		menuList.addCommand(listSelectCommand);
		menuList.setCommandListener(this);
		commands = new Vector();

		// Only the first screen to initialise reads the store and builds the shared commands;
		// later screens reuse them.
		if (newGameCommand == null) {
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore("AppData", true);

				// An empty store gets the defaults as record 1; otherwise record 1 replaces the
				// defaults.
				if (store.getNumRecords() == 0) {
					store.addRecord(settings, 0, settings.length);
				} else {
					settings = store.getRecord(1);
				}

				store.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
				closeAfterFailure(store);
			}

			SoundManager.setSoundEnabled(settings[1] == 1);
			soundSetting = settings[1];
			// Priorities set the menu order, for example Continue at 1 above New game at 2. Both
			// sound labels are string 14 followed by string 12 or 13.
			submitCommand = new Command(midlet.getString(4), Command.OK, 1);
			closeCommand = new Command(midlet.getString(5), Command.BACK, 2);
			continueCommand = new Command(midlet.getString(0), Command.SCREEN, 1);
			newGameCommand = new Command(midlet.getString(10), Command.SCREEN, 2);
			scoresCommand = new Command(midlet.getString(2), Command.SCREEN, 5);
			helpCommand = new Command(midlet.getString(1), Command.SCREEN, 6);
			soundOnCommand = new Command(midlet.getString(14) + midlet.getString(12), Command.SCREEN, 3);
			soundOffCommand = new Command(midlet.getString(14) + midlet.getString(13), Command.SCREEN, 3);
			aboutCommand = new Command(midlet.getString(11), Command.SCREEN, 7);
			exitCommand = new Command(midlet.getString(3), Command.EXIT, 8);
		}

		addCommand(newGameCommand);
		addCommand(helpCommand);
		addCommand(scoresCommand);

		if (settings[1] == 1) {
			addCommand(soundOnCommand);
		} else {
			addCommand(soundOffCommand);
		}

		soundSetting = settings[1];

		if (aboutCommand != null) {
			addCommand(aboutCommand);
		}

		addCommand(exitCommand);
	}

	public void paintContent(Graphics g) {
	}

	public void onKeyPressed(int keyCode, int gameKey) {
	}

	public void onKeyReleased(int keyCode, int gameKey) {
	}

	public void onKeyRepeated(int keyCode, int gameKey) {
	}

	public void start() {
		refreshCommands();
		active = true;
		stopped = false;
		resetFrameTimes();
		lastTime = System.currentTimeMillis();
	}

	/**
	 * Seeds the sums as if frames of sampleStep had already passed: slot k gets 5-k steps. With a
	 * step of 20 the slots read 100, 80, 60, 40, 20, and the first read after a 20 ms frame is
	 * (100 + 20) / 5 = 24.
	 */
	private void resetFrameTimes() {
		elapsed = 0;
		frameIndex = 0;

		for (int slot = 0; slot < frameTimes.length; slot++) {
			frameTimes[slot] = 0;
		}

		for (int row = frameTimes.length - 1; row >= 0; row--) {
			for (int slot = row; slot >= 0; slot--) {
				frameTimes[slot] += sampleStep;
			}
		}

		averageTime = sampleStep;
	}

	// Clamps the step and keeps a rolling average over the last frames
	private void advanceTime(int delta) {
		// A stall such as 2000 ms counts as 500, so update never sees a huge step.
		if (delta > maxStep) {
			delta = maxStep;
		}

		elapsed += delta;

		for (int i = 0; i < frameTimes.length; i++) {
			frameTimes[i] += delta;
		}

		// After warm-up, slot frameIndex has received five deltas since it was zeroed, so steady
		// 30 ms frames read 150 / 5 = 30.
		int avg = frameTimes[frameIndex] / frameTimes.length;
		frameTimes[frameIndex] = 0;
		frameIndex = (frameIndex + 1) % frameTimes.length;
		averageTime = avg;
	}

	public void pause() {
		if (!stopped) {
			stopped = true;
		}
	}

	public void resume() {
		stopped = false;
		active = true;
		refreshCommands();
		lastTime = System.currentTimeMillis();
	}

	public void stop() {
		active = false;
		stopped = false;
	}

	public void onExit() {
	}

	public void saveRecord() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("AppData", false);
			// Opens without create, so if the store is missing the write fails and only prints the
			// error.
			store.setRecord(1, settings, 0, settings.length);
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			closeAfterFailure(store);
		}
	}

	/** Closes a store that a failed read or write left open; a failure to close is ignored. */
	private static void closeAfterFailure(RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	public void update(int dt, int total) {
	}

	public boolean isStopped() {
		return stopped;
	}

	/**
	 * An inactive screen paints a full black rectangle on colour displays and a white one on
	 * monochrome.
	 */
	public void paint(Graphics g) {
		if (active) {
			paintContent(g);
		} else {
			if (Display.getDisplay(midlet).isColor()) {
				g.setColor(0, 0, 0);
			} else {
				g.setColor(255, 255, 255);
			}

			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}

	protected void keyPressed(int keyCode) {
		// Keys -6 and -7 open the menu; -5 is mapped to KEY_NUM5 with FIRE so the centre key acts
		// like fire.
		if (keyCode == -6 || keyCode == -7) {
			showMenuList();
		} else if (keyCode == -5) {
			onKeyPressed(Canvas.KEY_NUM5, Canvas.FIRE);
		} else {
			onKeyPressed(keyCode, getGameAction(keyCode));
		}
	}

	protected void keyReleased(int keyCode) {
		if (keyCode != -6 && keyCode != -7) {
			if (keyCode == -5) {
				onKeyReleased(Canvas.KEY_NUM5, Canvas.FIRE);
			} else {
				onKeyReleased(keyCode, getGameAction(keyCode));
			}
		}
	}

	protected void keyRepeated(int keyCode) {
		if (keyCode != -6 && keyCode != -7) {
			if (keyCode == -5) {
				onKeyRepeated(Canvas.KEY_NUM5, Canvas.FIRE);
			} else {
				onKeyRepeated(keyCode, getGameAction(keyCode));
			}
		}
	}

	public void hideNotify() {
		if (active && !isStopped()) {
			pause();
		}
	}

	public void showNotify() {
		if (active && isStopped()) {
			resume();
		}
	}

	public void tick() {
		try {
			if (!isStopped()) {
				long currentTime = System.currentTimeMillis();
				// The long difference is cast to int; advanceTime then clamps it to maxStep.
				advanceTime((int) (currentTime - lastTime));
				lastTime = currentTime;
				update(averageTime, elapsed);

				// When another displayable is showing, such as the menu list, the screen still
				// updates but sleeps 100 ms instead of painting.
				if (Display.getDisplay(midlet).getCurrent() == this) {
					repaint();
					serviceRepaints();
				} else {
					Thread.sleep(100);
				}
			} else {
				Thread.sleep(100);
			}

			frameCounter++;

			// Every 251st tick sleeps 50 ms instead of 1 ms.
			if (frameCounter > 250) {
				Thread.sleep(50);
				frameCounter = 0;
			} else {
				Thread.sleep(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Swaps the sound command if the setting changed since the last refresh, and shows Continue
	 * only while continueEnabled.
	 */
	public void refreshCommands() {
		// A changed setting swaps the listed sound command in place; soundSetting 1 means the on
		// command is listed.
		if (soundSetting != settings[1]) {
			if (soundSetting == 1) {
				replaceCommand(soundOnCommand, soundOffCommand);
			} else {
				replaceCommand(soundOffCommand, soundOnCommand);
			}

			soundSetting = settings[1];
		}

		// Removing and then re-adding keeps Continue unique and in priority order.
		removeCommand(continueCommand);

		if (continueEnabled) {
			addCommand(continueCommand);
		}
	}

	public static void setContinueEnabled(boolean enabled) {
		continueEnabled = enabled;
	}

	/**
	 * Inserts before the first command with a strictly greater priority, so equal priorities keep
	 * insertion order; a command already present is ignored.
	 */
	public void addCommand(Command cmd) {
		if (!commands.contains(cmd)) {
			int insertAt = -1;

			for (int i = 0; i < commands.size(); i++) {
				if (((Command) commands.elementAt(i)).getPriority() > cmd.getPriority()) {
					insertAt = i;
					break;
				}
			}

			if (insertAt == -1) {
				commands.addElement(cmd);
			} else {
				commands.insertElementAt(cmd, insertAt);
			}
		}
	}

	public void replaceCommand(Command oldCmd, Command newCmd) {
		int target = -1;

		for (int i = 0; i < commands.size(); i++) {
			if (commands.elementAt(i) == oldCmd) {
				target = i;
				break;
			}
		}

		if (target != -1) {
			commands.setElementAt(newCmd, target);

			// The visible row changes only while the list holds entries; an empty list is rebuilt
			// from commands when it is next shown.
			if (menuList.size() > 0) {
				menuList.set(target, newCmd.getLabel(), null);
			}
		}
	}

	public void removeCommand(Command cmd) {
		commands.removeElement(cmd);
	}

	public void setCommandListener(CommandListener listener) {
		commandListener = listener;
	}

	public void showMenuList() {
		Display display = Display.getDisplay(midlet);

		// Returns without rebuilding while the list is already on screen, which matters when the
		// title screen's timer calls this more than once.
		if (display.getCurrent() == menuList) {
			return;
		}

		refreshCommands();

		if (menuList.size() > 0) {
			while (menuList.size() > 0) {
				menuList.delete(0);
			}
		}

		for (int i = 0; i < commands.size(); i++) {
			menuList.append(((Command) commands.elementAt(i)).getLabel(), null);
		}

		display.setCurrent(menuList);
	}

	public void onMenuOpen() {
	}

	public void commandAction(Command cmd, Displayable disp) {
		// Reacts only to selecting a list row or to the list's own two commands. The selected row
		// index maps straight into commands, because the list was built from it in order.
		if ((disp == menuList && cmd == List.SELECT_COMMAND) || cmd == listBackCommand || cmd == listSelectCommand) {
			if (cmd != listBackCommand) {
				// Passes this screen as the displayable, so the listener sees the canvas rather
				// than the list.
				commandListener.commandAction((Command) commands.elementAt(menuList.getSelectedIndex()), this);
			} else {
				// Back restores the canvas and empties the list; onMenuOpen lets subclasses react
				// first.
				onMenuOpen();
				Display.getDisplay(midlet).setCurrent(this);

				while (menuList.size() > 0) {
					menuList.delete(0);
				}
			}
		}
	}
}
