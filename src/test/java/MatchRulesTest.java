/*
 * Emulator.create builds a GameMIDlet without starting it, and the tests take its MatchCanvas and
 * drive it themselves: update with 50 ms steps and key events fed straight to the canvas. The
 * gameState values the tests check are 3 (waiting for the kick-off), 0 (play), 4 (half time), 5
 * (full time with a result) and 1 (a duel). Fields are read and set by reflection, and the ball,
 * clock and scores are placed directly instead of reached through play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of a match: the clock, goals and the end of a match. The match screen runs on frames
 * of 50 ms that the test feeds it, with a seeded random, so that no game thread, real time or
 * chance is involved.
 */
public class MatchRulesTest {

	private MatchCanvas m;

	@Before
	public void buildTheGame() throws Exception {
		// Starting a match through the setup below needs only the canvas, not a game thread.
		m = (MatchCanvas) Emulator.get(Emulator.create(), "matchCanvas");
		// random is a static field, so it is set on the class.
		Emulator.set(MatchCanvas.class, "random", new java.util.Random(1)); // the same play every run
	}

	private int get(String field) throws Exception {
		return Emulator.getInt(m, field);
	}

	/**
	 * Counts frames in steps of 50 ms and rounds up: run(950) is 19 frames, run(2100) is 42.
	 */
	private void run(int millis) {
		for (int t = 0; t < millis; t += 50) {
			m.update(50, 0);
		}
	}

	/**
	 * 53 is the character code of key '5', sent with the FIRE game action.
	 */
	private void key() {
		m.onKeyPressed(53, Canvas.FIRE);
		m.onKeyReleased(53, Canvas.FIRE);
	}

	private String clock() throws Exception {
		return get("minutes") + ":" + get("seconds");
	}

	/** A friendly (mode 1) or cup (mode 0) match of team 1 against team 3, at its kick-off. */
	private void kickOff(int mode) throws Exception {
		Emulator.set(m, "gameMode", mode);
		Emulator.set(m, "homeShirt", 1);
		Emulator.set(m, "awayShirt", 3);
		Emulator.set(m, "cupStage", -1);
		// The cup goes through the next-rival screen (6) and needs a key to leave it; a friendly
		// goes straight to screen 0.
		if (mode == 0) {
			m.changeScreen(6);
			run(1000);
			assertEquals("the cup's next rival", 6, get("screenState"));
			key();
		} else {
			m.changeScreen(0);
		}
		// After 3.5 s the kick-off is waiting; another 2.1 s passes the 2 s pause, and only then
		// does the key start play.
		run(3500);
		assertEquals("in play at kick-off", 3, get("gameState"));
		run(2100);
		key();
		assertEquals(0, get("gameState"));
	}

	private void ballInGoal(boolean top) throws Exception {
		Emulator.ballInGoal(m, top);
		// One frame lets the canvas see the ball in the goal mouth.
		m.update(50, 0);
	}

	/** Ends the first half, waits out half time and kicks off the second half. */
	private void secondHalf() throws Exception {
		// Starting at 0:01, a second of frames reaches half time. 3.1 s passes its 3 s pause, and
		// a key and 2.1 s lead to the kick-off.
		Emulator.setClock(m, 0, 1);
		run(1000);
		assertEquals("half time", 4, get("gameState"));
		run(3100);
		key();
		run(2100);
		key();
		assertEquals("the second half is on", 0, get("gameState"));
	}

	@Test
	public void theClockCountsWholeSecondsDownFrom130AndStopsTheHalfAtZero() throws Exception {
		// Trace: the clock is still 1:30 after 950 ms and shows 1:29 after 1050 ms, so it changes
		// on whole seconds only.
		kickOff(1);
		assertEquals("1:30", clock());
		run(950);
		assertEquals("1:30", clock());
		run(100);
		assertEquals("1:29", clock());
		Emulator.setClock(m, 1, 0);
		run(1000);
		assertEquals("0:59", clock());
		// From 0:02, one second leaves play running at 0:01; the next second reaches 0:0 and half
		// time.
		Emulator.setClock(m, 0, 2);
		run(1000);
		assertEquals(0, get("gameState"));
		run(1000);
		assertEquals("0:0", clock());
		assertEquals("half time", 4, get("gameState"));
		// The 2000 ms plus 1100 ms pass half time's pause. The key then brings the second half's
		// kick-off with the clock reset to 1:30, and it does not run before the kick.
		run(2000);
		assertEquals("0:0", clock());
		run(1100);
		key();
		assertEquals("the second half's kick-off", 3, get("gameState"));
		assertEquals("1:30", clock());
		run(1000);
		assertEquals("the clock waits for the kick-off", "1:30", clock());
	}

	@Test
	public void aGoalCountsOnceInPlayStopsTheClockAndTheOtherSideKicksOff() throws Exception {
		kickOff(1);
		// Our goal adds 100 to goalScore. During the pause after it, the ball in goal again counts
		// nothing and the clock stands still.
		ballInGoal(true);
		assertEquals("1-0", Emulator.score(m));
		assertEquals("a goal of ours scores 100", 100, get("goalScore"));
		String clock = clock();
		run(1000);
		ballInGoal(true);
		assertEquals("one goal per attack", "1-0", Emulator.score(m));
		assertEquals("the clock stops after a goal", clock, clock());
		// Once more than 3 s have passed since the goal, the key brings the kick-off, taken by the
		// side that conceded.
		run(2000);
		key();
		assertEquals("kick-off", 3, get("gameState"));
		assertTrue("the side that conceded kicks off", get("ballHolder") >= 4);
		run(2100);
		key();
		ballInGoal(false);
		assertEquals("1-1", Emulator.score(m));
		assertEquals("their goal scores nothing for us", 100, get("goalScore"));
		run(3100);
		key();
		assertTrue("we kick off", get("ballHolder") < 4);
		run(2100);
		key();
		// At 0:00 the half is over, so the ball in goal no longer scores.
		Emulator.setClock(m, 0, 0);
		ballInGoal(true);
		assertEquals("no goal after the whistle", "1-1", Emulator.score(m));
	}

	@Test
	public void aSlideThatRunsOutExactlyEndsAndTheNormalSpeedComesBack() throws Exception {
		kickOff(1);
		// An attack timer of 100 ms and an update of 100 ms make the slide run out exactly.
		// Afterwards the flags are cleared and the target speed is set back to what getVelocityX
		// gives for the facing direction.
		int p = 1;
		((int[]) Emulator.get(m, "stunTimer"))[p] = 0;
		((int[]) Emulator.get(m, "attackTimer"))[p] = 100;
		((int[]) Emulator.get(m, "targetVelocityX"))[p] = 999;
		((boolean[]) Emulator.get(m, "rightPressed"))[p] = true;
		Emulator.call(m, "updatePlayer", p, 100);
		assertFalse("the slide's flags are cleared", ((boolean[]) Emulator.get(m, "rightPressed"))[p]);
		int[] facingDir = (int[]) Emulator.get(m, "facingDir");
		assertEquals("the normal speed target", Emulator.call(m, "getVelocityX", facingDir[p], p),
				((int[]) Emulator.get(m, "targetVelocityX"))[p]);
	}

	@Test
	public void theShotMetersKeepTheRightIconWhenItsBarIsEmpty() throws Exception {
		kickOff(1);
		Emulator.set(m, "chargeTime", 100); // one cell on the left bar, none on the squared right one
		Graphics g = Image.createImage(176, 208).getGraphics();
		m.paintLeftMeter(g);
		m.paintRightMeter(g);
		// The clip width stays above 0 only if drawing the right meter kept a clip to draw its
		// icon in.
		assertTrue("the right icon is drawn", g.getClipWidth() > 0);
	}

	@Test
	public void fullTimeGivesTheWinnerOrADuel() throws Exception {
		int[][] results = {{2, 1}, {1, 2}, {1, 1}};
		for (int[] result : results) {
			// One canvas serves all three results; each pass sets up a new kick-off and second
			// half before the scores are written.
			kickOff(1);
			secondHalf();
			// A clone is stored, so anything the game does to the array leaves the table of
			// results intact.
			Emulator.set(m, "scores", result.clone());
			Emulator.setClock(m, 0, 1);
			run(1000);
			String end = result[0] + "-" + result[1];
			// A draw at full time leads to a duel (state 1) with at least two pairs; any other
			// result is state 5 with exactly one side flagged as winner.
			if (result[0] == result[1]) {
				assertEquals(end + ": a duel", 1, get("gameState"));
				assertTrue(end + ": duel pairs", get("duelCount") >= 2);
			} else {
				assertEquals(end + ": the result", 5, get("gameState"));
				assertEquals(end + ": we won", result[0] > result[1], Emulator.get(m, "homeWon"));
				assertEquals(end + ": they won", result[0] < result[1], Emulator.get(m, "awayWon"));
			}
		}
	}

	@Test
	public void aCupWinScoresAThousandMoreAndIsSavedWhileALossEndsTheCup() throws Exception {
		kickOff(0);
		ballInGoal(true);
		run(3100);
		key();
		run(2100);
		key();
		secondHalf();
		Emulator.setClock(m, 0, 1);
		run(1000);
		assertEquals(5, get("gameState"));
		// Trace: a 1-0 cup win scores 100 for the goal plus 1000 for the win, plus hits and bonus.
		// CupSave then holds round 0, team 1 and that same score.
		assertEquals("goal + win", 1100 + get("hitScore") + get("bonus"), m.getScore());
		int[] save = Emulator.cupSave();
		assertEquals("the first round", 0, save[0]);
		assertEquals("our team", 1, save[1]);
		assertEquals("score", m.getScore(), save[2]);

		kickOff(0);
		secondHalf();
		// A 0-1 loss in the second cup match marks the CupSave round as -1, so the cup is not
		// offered again.
		Emulator.set(m, "scores", new int[] {0, 1});
		Emulator.setClock(m, 0, 1);
		run(1000);
		assertEquals(5, get("gameState"));
		assertEquals("a lost cup is not resumed", -1, Emulator.cupSave()[0]);
	}
}
