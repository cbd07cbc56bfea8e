/*
 * The tests launch the game through Emulator, press keys and pick menu entries as a player would,
 * wait for screens or field values, and then read fields of the MIDlet, its canvases and the
 * SoundManager class by reflection. The field e holds the running launch, and close() ends it
 * after each test. Emulator.start gives empty record stores, but restart keeps them, and the
 * cup-save and sound tests depend on that. The cup tests share playCupMatch, which sets hurry and
 * puts the ball straight into a goal mouth instead of scoring through play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.junit.Test;

/**
 * The game's jobs, each driven on the real GameMIDlet the way a player does: keys and menu
 * commands. Screens are Lists and Forms by title, and the game's own canvases.
 */
public class GameTest {

	/**
	 * The launch under test: null until a test starts one, and replaced by the launch that restart
	 * returns.
	 */
	private Emulator e;

	/**
	 * Runs after every test, failed ones too, so the next start finds none of this test's MIDlet
	 * still running; close returns at once if the game already exited by itself.
	 */
	@After
	public void close() throws Exception {
		if (e != null) {
			e.close();
		}
	}

	/**
	 * Gives the List on screen as "[a, b, ...]"; the cast fails if the current screen is not a
	 * List.
	 */
	private String menu() throws Exception {
		return Emulator.labels((List) e.current());
	}

	/**
	 * Joins the texts of the Form's items with nothing between them, so any line breaks come from
	 * the texts themselves; every item must be a StringItem.
	 */
	private String text() throws Exception {
		Form form = (Form) e.current();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < form.size(); i++) {
			s.append(((StringItem) form.get(i)).getText());
		}
		return s.toString();
	}

	/**
	 * On the title, key 5 opens the menu (newMatch uses SOFT1 for the same step).
	 */
	private void openMenu() throws Exception {
		e.key("5");
		e.waitForMenu(2000);
	}

	/** Starts the cup, scores the goals in turn (true: ours), lets both halves run out; the state. */
	private int playCupMatch(boolean... ours) throws Exception {
		// With no rival, newMatch goes through the cup's next-rival screen instead of the rival
		// list.
		e = Emulator.start();
		e.hurry = true;
		e.newMatch("Copa", "Dorados", null);
		// true puts the ball in the top goal, which is ours to score in; false puts it in the
		// bottom goal. The score is read before each goal so the wait ends only after this goal
		// has counted.
		for (boolean top : ours) {
			String before = Emulator.score(e.match());
			Emulator.ballInGoal(e.match(), top);
			Emulator.waitFor("a goal", 1000, () -> !Emulator.score(e.match()).equals(before));
			e.restartAfterGoal();
		}
		// gameState 4 is half time. Key 5 leads to the second half's kick-off, and the second
		// endHalf returns the full-time state.
		assertEquals("half time", 4, e.endHalf());
		e.key("5");
		e.kickOff();
		return e.endHalf();
	}

	@Test
	public void startShowsTheSplashThenTheTitleAndOpensTheMenu() throws Exception {
		// The title screen is on display from the start and first shows its splash image, which it
		// clears when the splash ends.
		e = Emulator.start();
		Object title = e.titleScreen();
		assertSame(title, e.current());
		assertNotNull("the splash comes first", Emulator.get(title, "splashImage"));
		Emulator.waitFor("the title after the splash", 6000, () -> Emulator.get(title, "splashImage") == null);
		// Timing starts once the splash is gone. The 4300 ms bound leaves 700 ms of slack under
		// five seconds for the 20 ms polling and for the screen checks.
		long shown = System.currentTimeMillis();
		assertSame(title, e.current());
		e.waitForMenu(7000);
		assertEquals("[Nuevo juego, Sonido: Sí, Récords, Ayuda, Acerca de, Salir]", menu());
		long took = System.currentTimeMillis() - shown;
		assertTrue("the menu opens by itself five seconds after the title, not after " + took, took > 4300);
		// SOFT1 takes the menu back to the title, and openMenu then checks that key 5 still opens
		// it.
		e.key("SOFT1");
		e.waitForScreen("TitleScreen", 2000);
		openMenu();
	}

	@Test
	public void newGameGoesThroughModeTeamAndRivalIntoAMatch() throws Exception {
		e = Emulator.start();
		openMenu();
		e.choose("Nuevo juego");
		e.waitForScreen("Modo de juego", 5000);
		assertEquals("[Amistoso, Copa]", menu());
		e.choose("Amistoso");
		e.waitForScreen("Elige tu equipo", 5000);
		assertEquals("[Celestes, Dorados, Morados, Verdes, Blancos, Violetas, Azules, Grises]", menu());
		e.choose("Dorados");
		e.waitForScreen("Elige rival", 5000);
		assertEquals("[Celestes, Morados, Verdes, Blancos, Violetas, Azules, Grises]", menu());
		// Shirts are indexes in the full team list: Dorados 1 and Verdes 3. In the rival list
		// Verdes is at index 2, because that list leaves out our own team.
		e.choose("Verdes");
		Emulator.waitFor("the friendly's start screen", 8000, () -> e.match("screenState") == 5);
		e.key("5");
		e.kickOff();
		assertSame(e.match(), e.current());
		assertEquals("a friendly", 1, e.match("gameMode"));
		assertEquals("our team", 1, e.match("homeShirt"));
		assertEquals("the rival", 3, e.match("awayShirt"));
		// The clock counts down, so a lower reading means it is running.
		int clock = e.clock();
		Emulator.waitFor("the clock to run", 2500, () -> e.clock() < clock);
	}

	@Test
	public void aMissingSoundOrCupIconLeavesTheGameStartingWithBothModes() throws Exception {
		// Both resources are hidden from the game's class loader. The game must stay alive and
		// still offer both modes.
		e = Emulator.start("/goal.ott", "/single_cup_icon.png");
		assertFalse("the game starts", e.isDestroyed());
		openMenu();
		e.choose("Nuevo juego");
		e.waitForScreen("Modo de juego", 5000);
		assertEquals("[Amistoso, Copa]", menu());
	}

	@Test
	public void playMovesPassesOrShootsScoresAndTheClockRunsDownToTheResult() throws Exception {
		e = Emulator.start();
		e.newMatch("Amistoso", "Dorados", "Verdes");
		Object m = e.match();
		// The player we control also holds the ball at our kick-off.
		int me = e.match("playerIndex");
		assertEquals("we kick off with the ball", me, e.match("ballHolder"));
		// Holding 5 for half a second kicks the ball loose, and the kick is credited to our
		// player.
		e.key("5", 500);
		Emulator.waitFor("the kick", 1000, () -> !(Boolean) Emulator.get(m, "ballHeld"));
		assertEquals("our player kicked", me, e.match("lastBallHolder"));
		Thread.sleep(700);
		int mover = e.match("playerIndex");
		// Positions are fixed point with 7 fraction bits, so >> 7 gives pixels (12800 >> 7 = 100).
		// Holding 2 for 800 ms must move the player more than 4 pixels up.
		int y = ((int[]) Emulator.get(m, "playerYFixed"))[mover] >> 7;
		e.key("2", 800);
		int moved = ((int[]) Emulator.get(m, "playerYFixed"))[mover] >> 7;
		assertTrue("2 moves our player up, from " + y + " to " + moved, moved < y - 4);
		Emulator.ballInGoal(m, true);
		Emulator.waitFor("the goal", 1000, () -> Emulator.score(m).equals("1-0"));
		e.restartAfterGoal();
		// The test counts player indexes of 4 and above as the rival's players.
		assertTrue("the rival kicks off after our goal", e.match("ballHolder") >= 4);
		assertEquals("half time", 4, e.endHalf());
		// The clock reads 0 at half time and is back at 90 s (1:30), give or take 2, after the
		// second kick-off.
		assertEquals(0, e.clock());
		e.key("5");
		e.kickOff();
		assertEquals("the second half", 1, e.match("matchHalf"));
		assertEquals(90, e.clock(), 2);
		assertEquals("1-0", Emulator.score(m));
		// State 5 is full time with a winner. Then screenState 7 is the result screen, and the
		// MIDlet's state 0 is the title.
		assertEquals("full time with a winner", 5, e.endHalf());
		assertEquals("we won", true, Emulator.get(m, "homeWon"));
		e.key("5");
		Emulator.waitFor("the result screen", 5000, () -> e.match("screenState") == 7);
		e.key("5");
		e.waitForScreen("TitleScreen", 3000);
		assertEquals("back on the title", 0, Emulator.getInt(e.midlet, "state"));
	}

	@Test
	public void theSoftKeyPausesTheMatchAndContinueReturnsToIt() throws Exception {
		e = Emulator.start();
		e.newMatch("Amistoso", "Dorados", "Verdes");
		Object match = e.match();
		// Starting from 1:00 makes the count-down visible as soon as the clock drops below 60.
		Emulator.setClock(match, 1, 0);
		Emulator.waitFor("the clock to run", 2000, () -> e.clock() < 60);
		e.key("SOFT2");
		e.waitForMenu(2000);
		assertTrue(menu(), menu().startsWith("[Continuar, Nuevo juego"));
		int clock = e.clock();
		// For 1.2 s with the menu open, a running clock would have lost at least one second.
		Thread.sleep(1200);
		assertEquals("the clock stops while the menu is open", clock, e.clock());
		e.choose("Continuar");
		e.waitForScreen("MatchCanvas", 2000);
		assertSame(match, e.current());
		assertEquals("in play", 0, e.match("screenState"));
		assertEquals("in play", 0, e.match("gameState"));
		assertEquals("the same rival", 3, e.match("awayShirt"));
		// A reading one second lower is allowed, in case a tick fell between reading the clock and
		// opening the menu.
		assertTrue("the same clock, not " + e.clock(), e.clock() <= clock && e.clock() >= clock - 1);
		Emulator.waitFor("the clock to run again", 2500, () -> e.clock() < clock - 1);
	}

	@Test
	public void theCupSavesItsProgressAfterAMatchAndANewStartResumesIt() throws Exception {
		// A single goal of ours gives a 1-0 win in the cup's first round against shirt 0,
		// Celestes.
		assertEquals("full time", 5, playCupMatch(true));
		assertEquals("1-0", Emulator.score(e.match()));
		assertEquals("the cup", 0, e.match("gameMode"));
		assertEquals("the first rival", 0, e.match("awayShirt"));
		int[] save = Emulator.cupSave();
		assertEquals("saved: first round won", 0, save[0]);
		assertEquals("saved: our team", 1, save[1]);
		// 1100 is 100 for the goal plus 1000 for the win; hits and bonus can only add to it.
		assertTrue("saved: the score " + save[2], save[2] >= 1100);
		e.key("5");
		Emulator.waitFor("the result screen", 5000, () -> e.match("screenState") == 7);
		e.key("5");
		Emulator.waitFor("the next rival", 5000, () -> e.match("screenState") == 6);
		int next = e.match("awayShirt");
		// The next rival is shirt 2: shirt 0 has been played and shirt 1 is our own team.
		assertEquals("Morados, after Celestes and our own team", 2, next);
		e.key("SOFT1");
		e.waitForMenu(2000);
		e.choose("Salir");
		Emulator.waitFor("the exit", 3000, e::isDestroyed);

		// The record stores outlive the restart, so the menu offers Continuar, and it resumes at
		// the next-rival screen against the same rival.
		e = e.restart();
		openMenu();
		assertTrue(menu(), menu().startsWith("[Continuar, Nuevo juego"));
		e.choose("Continuar");
		Emulator.waitFor("the cup's next rival", 5000, () -> e.match("screenState") == 6);
		assertSame(e.match(), e.current());
		assertEquals("the cup", 0, e.match("gameMode"));
		assertEquals("our team", 1, e.match("homeShirt"));
		assertEquals("the same next rival", next, e.match("awayShirt"));
	}

	@Test
	public void aQualifyingCupScoreIsSavedInHallOfFameAndHighScoresListsIt() throws Exception {
		// The goals go ours, theirs, theirs, which makes a 1-2 loss; the score the game kept is
		// the sum of three match fields.
		assertEquals("full time", 5, playCupMatch(true, false, false));
		assertEquals("lost", "1-2", Emulator.score(e.match()));
		int score = e.match("goalScore") + e.match("hitScore") + e.match("bonus");
		assertEquals("a new record", true, Emulator.get(e.match(), "newHighScore"));
		e.key("5");
		Emulator.waitFor("the result screen", 5000, () -> e.match("screenState") == 7);
		e.key("5");
		e.waitForScreen("TitleScreen", 3000);
		openMenu();
		e.choose("Récords");
		e.waitForScreen("Récords", 2000);
		// The record shows first, and the next entry still holds the table's default score of 0.
		assertTrue(text(), text().startsWith("1. " + score + "\n2. 0"));
		// A fresh table on the HallOfFame store reads back what the game saved; row 0, column 0 is
		// the best score.
		HighScoreTable saved = new HighScoreTable("HallOfFame", "aaa", 0, 1, 3, true);
		assertEquals("saved in HallOfFame", score, saved.getScore(0, 0));
	}

	@Test
	public void helpAndAboutShowTheirTextsAndGoBack() throws Exception {
		e = Emulator.start();
		openMenu();
		Object menu = e.current();
		e.choose("Ayuda");
		e.waitForScreen("Ayuda", 2000);
		// SOFT1 on Help returns to the very same menu object, not a rebuilt one.
		assertTrue(text(), text().startsWith("Controles:\n2/4/6/8"));
		e.key("SOFT1");
		e.waitForMenu(2000);
		assertSame(menu, e.current());
		e.choose("Acerca de");
		e.waitForScreen("Acerca de", 2000);
		// The About text carries the version and none of the help text.
		assertTrue(text(), text().contains("v1.0.2"));
		assertFalse("no help left in it", text().contains("Controles"));
		e.key("SOFT1");
		e.waitForMenu(2000);
	}

	@Test
	public void soundOffSwitchesItsLabelMutesAndIsStillSetAfterARestart() throws Exception {
		e = Emulator.start();
		// Every launch loads SoundManager anew, so its static fields start over. A setting that is
		// still off after restart must therefore have been stored.
		Class<?> sound = e.gameClass("SoundManager");
		// currentSound becomes non-null once the title tune plays.
		Emulator.waitFor("the title tune", 6000, () -> Emulator.get(sound, "currentSound") != null);
		openMenu();
		e.choose("Sonido: Sí");
		Emulator.waitFor("the label to switch", 1000, () -> menu().contains("Sonido: No"));
		assertEquals(false, Emulator.get(sound, "soundEnabled"));

		e = e.restart();
		Class<?> again = e.gameClass("SoundManager");
		assertEquals("still off after a restart", false, Emulator.get(again, "soundEnabled"));
		// After the splash, another 300 ms gives the tune time to start if sound were on.
		Emulator.waitFor("the title", 6000, () -> Emulator.get(e.titleScreen(), "splashImage") == null);
		Thread.sleep(300);
		assertNull("the title tune stays silent", Emulator.get(again, "currentSound"));
		openMenu();
		e.choose("Sonido: No");
		Emulator.waitFor("the label to switch back", 1000, () -> menu().contains("Sonido: Sí"));
		assertEquals(true, Emulator.get(again, "soundEnabled"));
	}

	@Test
	public void aPauseAndAQuickResumeLeaveOneGameLoop() throws Exception {
		e = Emulator.start();
		// pauseApp followed at once by startApp: the old game thread must end within a second, and
		// only the new one keeps running.
		Thread first = (Thread) Emulator.get(e.midlet, "gameThread");
		MIDletAccess access = MIDletBridge.getMIDletAccess(e.midlet);
		access.pauseApp();
		access.startApp();
		first.join(1000);
		assertFalse("the loop from before the pause ends", first.isAlive());
		assertTrue("the new loop runs", ((Thread) Emulator.get(e.midlet, "gameThread")).isAlive());
		openMenu();
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		e = Emulator.start();
		openMenu();
		e.choose("Salir");
		Emulator.waitFor("the MIDlet to end", 3000, e::isDestroyed);
		// After Exit, the game thread must also finish within 2 s.
		Thread game = (Thread) Emulator.get(e.midlet, "gameThread");
		game.join(2000);
		assertFalse("the game thread ends", game.isAlive());
	}
}
