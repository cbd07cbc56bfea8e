/*
 * Tests the title MenuScreen by reaching into it through Emulator. Each test builds a fresh
 * emulator and takes its titleScreen. commands() reads the private command vector as a
 * comma-joined label list. averages() feeds frame deltas to advanceTime and records averageTime
 * after each one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.Test;

/** MenuScreen: the order of the menu's commands and the frame timer that paces the game. */
public class MenuScreenTest {

	private MenuScreen menu;

	@Before
	public void buildTheTitleMenu() throws Exception {
		// A new emulator per test keeps command and timer state from leaking between tests.
		menu = (MenuScreen) Emulator.get(Emulator.create(), "titleScreen");
	}

	private String commands() throws Exception {
		StringBuilder s = new StringBuilder();
		for (Object c : (Vector<?>) Emulator.get(menu, "commands")) {
			// The separator goes in only once the builder already holds a label.
			s.append(s.length() == 0 ? "" : ", ").append(((Command) c).getLabel());
		}
		return s.toString();
	}

	@Test
	public void commandsStayInPriorityOrderWithEqualOnesInArrivalOrder() throws Exception {
		assertEquals("Nuevo juego, Sonido: Sí, Récords, Ayuda, Acerca de, Salir", commands());
		menu.addCommand(MenuScreen.continueCommand);
		menu.addCommand(new Command("Extra", Command.SCREEN, 5));
		menu.addCommand(new Command("Last", Command.SCREEN, 9));
		// Adding helpCommand a second time still leaves a single "Ayuda" in the list.
		menu.addCommand(MenuScreen.helpCommand);
		assertEquals("Continuar, Nuevo juego, Sonido: Sí, Récords, Extra, Ayuda, Acerca de, Salir, Last", commands());
		menu.replaceCommand(MenuScreen.soundOnCommand, MenuScreen.soundOffCommand);
		menu.removeCommand(MenuScreen.continueCommand);
		assertEquals("Nuevo juego, Sonido: No, Récords, Extra, Ayuda, Acerca de, Salir, Last", commands());
	}

	private int[] averages(int... deltas) throws Exception {
		int[] seen = new int[deltas.length];
		for (int i = 0; i < deltas.length; i++) {
			Emulator.call(menu, "advanceTime", deltas[i]);
			seen[i] = Emulator.getInt(menu, "averageTime");
		}
		return seen;
	}

	@Test
	public void theFrameTimeIsTheAverageOfTheLastFiveFramesWithLongStallsCut() throws Exception {
		menu.start();
		averages(20, 30, 40, 50, 60);
		// The warm-up averages to 40, and each 60 then pushes out the oldest delta:
		// (30+40+50+60+60)/5=48, then 54, 58 and 60.
		assertArrayEquals(new int[] {48, 54, 58, 60, 60}, averages(60, 60, 60, 60, 60));
		int elapsed = Emulator.getInt(menu, "elapsed");
		// 3000 is cut to 500, so (4×60+500)/5=148.
		assertArrayEquals("a stall counts as 500 ms", new int[] {148}, averages(3000));
		assertEquals(elapsed + 500, Emulator.getInt(menu, "elapsed"));
	}
}
