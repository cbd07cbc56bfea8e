/*
 * Runs the application. The constructor loads a localised string table and help text from
 * resources, then builds the title screen and the match screen. After that, one worker thread runs
 * a loop that ticks whichever screen `state` selects. Screens signal through flags (title
 * submission, match over) or through setNewGame; the loop turns these into pendingAction and then
 * into startMatch or finishMatch. pauseApp clears gameThread so the running loop exits, and
 * startApp starts a fresh one. destroyApp sets quitRequested and joins the thread, which stops the
 * current screen and calls onExit on both screens.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {

	private Display display;
	private MatchCanvas matchCanvas;
	private TitleScreen titleScreen;
	private boolean firstRun = true;
	/**
	 * -1 until the first startApp, then 0 while the title screen runs and 1 while a match runs.
	 */
	private int state = -1;
	private boolean quitRequested = false;
	private boolean newGame;
	private Thread gameThread;
	public HighScoreTable highScores;
	private static String[] strings;
	/**
	 * -1 means none; 0 and 1 select finishMatch and startMatch in processPendingAction. It is set
	 * from command handling through setNewGame and by the loop itself.
	 */
	private int pendingAction = -1;
	/**
	 * Set while destroyApp waits in join, so run skips notifyDestroyed.
	 */
	private boolean destroyPending = false;
	private boolean paused = false;
	private boolean finished = false;

	public String getString(int index) {
		return strings[index];
	}

	public static String getExtraString(int index) {
		// Strings from index 20 onwards, so getExtraString(0) returns strings[20].
		return strings[20 + index];
	}

	public GameMIDlet() {
		String locale = null;

		try {
			try {
				// A missing property throws NullPointerException on length(). The empty catch
				// absorbs it and leaves locale null, which selects "/es". A value such as "en-US"
				// is cut to "en" and looked up as "/en".
				locale = System.getProperty("microedition.locale");

				if (locale.length() > 2) {
					locale = locale.substring(0, 2);
				}
			} catch (Exception e) {
			}

			String resourcePath = (locale != null) ? ("/" + locale.toLowerCase()) : "/es";
			InputStream in = getClass().getResourceAsStream(resourcePath);

			if (in == null) {
				in = getClass().getResourceAsStream("/es");
			}

			DataInputStream din = new DataInputStream(in);
			// Resource layout is one signed count byte, then that many readUTF strings; the help
			// resource holds a single readUTF string.
			strings = new String[din.readByte()];

			for (int i = 0; i < strings.length; i++) {
				strings[i] = din.readUTF();
			}

			in.close();
			in = getClass().getResourceAsStream(resourcePath + ".hlp");

			if (in == null) {
				in = getClass().getResourceAsStream("/es.hlp");
			}

			din = new DataInputStream(in);
			String helpText = din.readUTF();
			in.close();

			try {
				// Any failure, even an Error, leaves highScores null, and the code below and the
				// title screen check for null before use.
				highScores = new HighScoreTable("HallOfFame", "aaa", 0, 1, 3, true);
			} catch (Throwable t) {
				highScores = null;
			}

			display = Display.getDisplay(this);
			titleScreen = new TitleScreen();
			titleScreen.setMidlet(this);
			titleScreen.setHelpText(helpText);
			titleScreen.setHighScores(highScores);
			titleScreen.initScreen(null);
			titleScreen.setCommandListener(titleScreen);
			matchCanvas = new MatchCanvas();
			matchCanvas.setMidlet(this);
			matchCanvas.initScreen(new NullAdapter());
			// Commands chosen from the match screen's menu are also handled by the title screen's
			// commandAction.
			matchCanvas.setCommandListener(titleScreen);
			SoundManager.loadSounds(this);
			titleScreen.setFormatter(matchCanvas);
			MenuScreen.setContinueEnabled(matchCanvas.isInMatch());
		} catch (Exception e) {
			e.printStackTrace();
			notifyDestroyed();
		}
	}

	public void startApp() {
		try {
			destroyPending = false;
			paused = false;
			finished = false;

			// firstRun stays true until the first startMatch. So a resume from pause before any
			// match also takes this branch and restarts the title screen.
			if (firstRun) {
				titleScreen.start();
				SoundManager.playSilentTone();
				display.setCurrent(titleScreen);
				pendingAction = -1;
				state = 0;
			} else if (state == 0) {
				titleScreen.resume();
			} else {
				matchCanvas.resume();
			}

			// pauseApp nulls gameThread, so each resume starts a new loop. An older loop still
			// running sees it is no longer gameThread and exits.
			if (gameThread == null) {
				gameThread = new Thread(this);
				gameThread.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			notifyDestroyed();
		}
	}

	public void pauseApp() {
		paused = true;
		// The loop also compares gameThread with its own thread, so it stops even if a quick
		// startApp resets paused.
		gameThread = null;
	}

	public void destroyApp(boolean unconditional) {
		quitRequested = true;

		try {
			// The join waits for run to stop the current screen and call onExit. destroyPending
			// keeps run from also calling notifyDestroyed.
			if (gameThread != null) {
				destroyPending = true;
				gameThread.join();
			}
		} catch (Exception e) {
		}
	}

	public void setNewGame(boolean start) {
		newGame = start;
		pendingAction = 1;
	}

	private void finishMatch() {
		if (state == 0) {
			return;
		}

		state = 0;
		boolean gameOver = false;

		// A finished match whose score reaches the table moves to name entry. A match left through
		// the menu is paused instead, so Continue can resume it.
		if (matchCanvas.isMatchOver() && !matchCanvas.isInMatch()) {
			matchCanvas.stop();
			MenuScreen.setContinueEnabled(matchCanvas.isInMatch());

			if (highScores != null && highScores.isQualifying(0, matchCanvas.getScore())) {
				gameOver = true;
			}
		} else if (!matchCanvas.isStopped()) {
			matchCanvas.pause();
			MenuScreen.setContinueEnabled(matchCanvas.isInMatch());
		} else {
			MenuScreen.setContinueEnabled(matchCanvas.isInMatch());
		}

		// clearTimer restarts the title screen's idle countdown that opens the menu.
		titleScreen.start();
		titleScreen.clearTimer();

		if (gameOver) {
			titleScreen.showNameEntry(0, matchCanvas.getScore());
		} else {
			display.setCurrent(titleScreen);
		}
	}

	// 0 returns to the title screen, 1 starts or continues a match
	private void processPendingAction() {
		switch (pendingAction) {
			case 0:
				finishMatch();
				break;
			case 1:
				startMatch();
				break;
		}

		pendingAction = -1;
	}

	public void requestStop() {
		quitRequested = true;
	}

	private void startMatch() {
		MenuScreen.setContinueEnabled(true);
		titleScreen.stop();
		state = 1;

		if (newGame) {
			// A new game discards any running match first; on the very first start there is no
			// match to stop.
			if (!matchCanvas.isMatchOver() && !firstRun) {
				matchCanvas.stop();
			}

			matchCanvas.repaint();

			if (highScores != null) {
				matchCanvas.setHighScore(highScores.getScore(0, 0));
			} else {
				matchCanvas.setHighScore(0);
			}

			matchCanvas.start();
			display.setCurrent(matchCanvas);
		} else {
			// Continue on a finished match starts a fresh one; otherwise the paused match resumes.
			if (matchCanvas.isMatchOver()) {
				matchCanvas.start();
			} else {
				matchCanvas.resume();
			}

			display.setCurrent(matchCanvas);
		}

		firstRun = false;
	}

	public void run() {
		// Caches the last value pushed to MenuScreen, so the Continue flag is rewritten only when
		// it changes.
		boolean inMatch = matchCanvas.isInMatch();
		boolean actionStarted;

		// Single loop for both screens; it exits on quit or pause, or once startApp has started a
		// newer loop, and leaves cleanup to the code after the loop.
		while (!finished && !paused && gameThread == Thread.currentThread()) {
			actionStarted = false;

			if (state == 0) {
				titleScreen.tick();
				actionStarted = titleScreen.isSubmitted();

				if (actionStarted && pendingAction == -1) {
					pendingAction = 1;
				}
			} else if (state == 1) {
				matchCanvas.tick();
				actionStarted = matchCanvas.isMatchOver();

				if (actionStarted && pendingAction == -1) {
					pendingAction = 0;
				}
			}

			// Handles an action raised either by the current screen's flag above or by a command
			// through setNewGame.
			if (actionStarted || pendingAction != -1) {
				processPendingAction();
			} else if (inMatch != matchCanvas.isInMatch()) {
				inMatch = matchCanvas.isInMatch();
				MenuScreen.setContinueEnabled(inMatch);
			}

			// Quit is checked after the action, so the screen that gets stopped is the one state
			// names now.
			if (quitRequested) {
				if (state == 0) {
					titleScreen.stop();
				} else {
					matchCanvas.stop();
				}

				finished = true;
			}
		}

		if (finished) {
			matchCanvas.onExit();
			titleScreen.onExit();

			if (!destroyPending) {
				notifyDestroyed();
			}
		}

		// After a pause, the current screen is paused here on the loop's own thread, so startApp
		// can later resume it.
		if (paused) {
			if (state == 0) {
				titleScreen.pause();
			} else {
				matchCanvas.pause();
			}
		}
	}
}
