/*
 * Title screen and shared menu handler. It shows a splash image, then the title image, and opens
 * the menu list after a few idle seconds. Its commandAction serves the menus of both this screen
 * and the match screen: it starts or continues a match through the MIDlet, toggles and saves
 * sound, and shows help, about and the high-score list in one reusable Form. After a match whose
 * score reaches the table, it collects a name in a second Form and inserts it. splashTimer,
 * advanced in update, drives both the splash timeline and the automatic menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class TitleScreen extends MenuScreen {

	private HighScoreTable highScores;
	private boolean needsRedraw = true;
	private Image titleImage;
	private Form infoForm;
	private TextField nameField;
	private Form nameForm;
	private int score;
	private int rank;
	private ScoreScreen formatter;
	private String helpText;
	private boolean firstFrame = true;
	/**
	 * Read by the game loop through isSubmitted and cleared again by start.
	 */
	private boolean submitted;
	private Displayable previousScreen;
	/**
	 * 1 for a new game, 2 for continue; reset to 0 as soon as it is applied.
	 */
	private int pendingChoice;
	/**
	 * Milliseconds spent in the current phase. 100000 puts it past every threshold, so the menu
	 * never opens by itself.
	 */
	private int splashTimer = 0;
	private Image splashImage;
	private int seconds;
	private int frameCount;

	public void setHelpText(String help) {
		helpText = help;
	}

	public void setFormatter(ScoreScreen scoreScreen) {
		formatter = scoreScreen;
	}

	private void applyChoice() {
		// Choice 1 (new game) requests a new game; choice 2 (continue) continues the current match.
		midlet.setNewGame(pendingChoice == 1);
		submitted = true;
		pendingChoice = 0;
	}

	public void onMenuOpen() {
		splashTimer = 0;
	}

	/**
	 * super first handles list selection and forwards the chosen command back into this method,
	 * with disp set to the screen whose menu it was.
	 */
	public synchronized void commandAction(Command cmd, Displayable disp) {
		super.commandAction(cmd, disp);

		if (cmd == exitCommand) {
			midlet.requestStop();
		} else if (disp == infoForm && cmd == closeCommand) {
			Display display = Display.getDisplay(midlet);

			if (previousScreen == this) {
				// Returning to the title restarts its five-second wait before the menu opens
				// again.
				splashTimer = 0;
			}

			display.setCurrent(previousScreen);
			previousScreen = null;

			// The form is emptied so that help, about and scores each start from a blank form.
			while (infoForm.size() > 0) {
				infoForm.delete(0);
			}
		} else if (cmd == newGameCommand) {
			pendingChoice = 1;
			applyChoice();
		} else if (cmd == continueCommand) {
			pendingChoice = 2;
			applyChoice();
		} else if (cmd == helpCommand) {
			infoForm.setTitle(midlet.getString(1));
			infoForm.append(helpText);
			Display display = Display.getDisplay(midlet);
			previousScreen = display.getCurrent();
			display.setCurrent(infoForm);
		} else if (cmd == scoresCommand) {
			showScores(Display.getDisplay(midlet).getCurrent());
		} else if (cmd == aboutCommand) {
			infoForm.setTitle(midlet.getString(11));
			infoForm.append("StreetSoccer v1.0.2\nCopyright 2003 Pixelfield\nwww.pixelfield.example");
			Display display = Display.getDisplay(midlet);
			previousScreen = display.getCurrent();
			display.setCurrent(infoForm);
		} else if (cmd == soundOnCommand || cmd == soundOffCommand) {
			// Flips 1 to 0 and 0 to 1. Both screens refresh because each tracks its own listed
			// sound command.
			settings[1]++;
			settings[1] %= 2;
			refreshCommands();
			formatter.refreshCommands();
			SoundManager.setSoundEnabled(settings[1] == 1);
			saveRecord();
		} else if (cmd == submitCommand) {
			if (highScores != null) {
				// A failed save is ignored and the entry stays in memory; the scores then show
				// with this screen as the way back.
				highScores.insert(rank, nameField.getString(), score);

				try {
					highScores.save();
				} catch (Exception ex) {
				}
			}

			showScores(this);
		}
	}

	private void showScores(Displayable back) {
		infoForm.setTitle(midlet.getString(2));
		String text = "";

		if (highScores != null) {
			// Builds one line per entry, such as "1. 1200", using the match screen's formatter.
			for (int i = 0; i < highScores.getColumnCount(); i++) {
				text = text + "" + (i + 1) + ". ";
				text = text + formatter.formatNumber(highScores.getScore(0, i));
				text = text + "\n";
			}
		}

		infoForm.append(text);
		previousScreen = back;
		Display.getDisplay(midlet).setCurrent(infoForm);
	}

	public void initScreen(Object param) throws Exception {
		super.initScreen(param);

		try {
			splashImage = Image.createImage("/splash.png");
		} catch (Exception e) {
			splashImage = null;
		}

		infoForm = new Form("");
		infoForm.addCommand(closeCommand);
		infoForm.setCommandListener(this);
		nameField = new TextField(midlet.getString(8), "", 8, TextField.ANY);
		nameField.setMaxSize(8);
		nameForm = new Form(midlet.getString(7));
		nameForm.addCommand(submitCommand);
		nameForm.setCommandListener(this);
		nameForm.append(nameField);
	}

	public void setHighScores(HighScoreTable table) {
		highScores = table;
	}

	public void start() {
		try {
			if (titleImage == null) {
				titleImage = Image.createImage("/title.png");
			}
		} catch (Exception e) {
		}

		pendingChoice = 0;
		submitted = false;
		needsRedraw = true;
		super.start();
	}

	public void clearTimer() {
		splashTimer = 0;
	}

	public void update(int dt, int total) {
		try {
			// Accumulates milliseconds and increments seconds each time the total passes 20.
			frameCount += dt;

			if (frameCount > 20) {
				frameCount = 0;
				seconds++;
			}

			splashTimer += dt;

			// The splash image stays up for four seconds before the title appears
			if (splashImage != null) {
				// While the splash is up, the whole screen repaints every frame, since drawSplash
				// blanks it after 3000 ms.
				needsRedraw = true;

				if (splashTimer < 4000) {
					return;
				}

				splashImage = null;
				splashTimer = 0;
			}

			// Open the menu once the title has been shown for five seconds
			if (splashTimer + dt >= 5000 && splashTimer <= 5000) {
				showMenuList();
			}

			if (firstFrame) {
				firstFrame = false;
				SoundManager.playVictory();
			}

			switch (pendingChoice) {
				case 1:
				case 2:
					break;
				default:
					Thread.sleep(10);
					break;
			}
		} catch (Exception e) {
		}
	}

	public void paintContent(Graphics g) {
		// The background is cleared only when a redraw is due, so the title is drawn once after
		// start or showNotify and then left alone.
		if (needsRedraw) {
			if (Display.getDisplay(midlet).isColor()) {
				g.setColor(0, 0, 0);
			} else {
				g.setColor(255, 255, 255);
			}

			g.fillRect(0, 0, getWidth(), getHeight());
		}

		if (needsRedraw) {
			needsRedraw = false;
			drawSplash(g);
		}
	}

	private void drawSplash(Graphics g) {
		// Without the title image nothing is drawn, splash included.
		if (titleImage == null) {
			return;
		}

		// Images are laid out for a 176x208 screen and centred on the real one
		int titleX = (getWidth() - 176) / 2;
		int titleY = (getHeight() - 208) / 2;

		if (splashImage != null) {
			// Splash timeline: blank before 1000 ms, the image from 1000 to 3000 ms, then blank
			// from 3000 ms until update drops it at 4000 ms.
			if (splashTimer >= 3000) {
				if (Display.getDisplay(midlet).isColor()) {
					g.setColor(0, 0, 0);
				} else {
					g.setColor(255, 255, 255);
				}

				g.fillRect(0, 0, getWidth(), getHeight());
			} else if (splashTimer >= 1000) {
				// A 120x80 splash gets offsets 28 and 64 within the 176x208 frame.
				int splashX = (176 - splashImage.getWidth()) / 2;
				int splashY = (208 - splashImage.getHeight()) / 2;
				g.drawImage(splashImage, titleX + splashX, titleY + splashY, Graphics.LEFT | Graphics.TOP);
			}

			return;
		}

		titleX += (176 - titleImage.getWidth()) / 2;
		titleY += (208 - titleImage.getHeight()) / 2;
		g.drawImage(titleImage, titleX, titleY, Graphics.LEFT | Graphics.TOP);
	}

	public void onKeyPressed(int keyCode, int gameKey) {
		showMenuList();
	}

	public void showNotify() {
		super.showNotify();
		needsRedraw = true;
	}

	public void stop() {
		super.stop();
		SoundManager.stopSound();
		// Keeps the idle menu timer from firing while a match runs.
		splashTimer = 100000;
		splashImage = null;
	}

	public void showNameEntry(int rankValue, int scoreValue) {
		score = scoreValue;
		rank = rankValue;
		Display.getDisplay(midlet).setCurrent(nameForm);
		// Keeps the idle menu from covering the name form.
		splashTimer = 100000;
	}

	public boolean isSubmitted() {
		return submitted;
	}
}
