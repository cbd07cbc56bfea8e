/*
 * The tests build HighScoreTable directly, with no MIDlet, from a store name, a default name and
 * score, a row count, a column count, and true for highest first. Rows are read as "name=score"
 * pairs, with the private names taken by reflection. The in-memory record stores are emptied
 * before each test, so a table starts from its defaults unless it reads something a test saved
 * earlier.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** HighScoreTable: the order of its rows, what qualifies, and what it reads back from its store. */
public class HighScoreTableTest {

	/**
	 * A Common built with no context serves only to install a fresh MemoryRecordStoreManager,
	 * which drops every store an earlier test saved.
	 */
	@Before
	public void emptyStores() {
		new org.microemu.app.Common(null).setRecordStoreManager(new org.microemu.util.MemoryRecordStoreManager());
	}

	/**
	 * Gives a row such as "c=90 b=50 d=10", columns left to right.
	 */
	private static String row(HighScoreTable table, int row) throws Exception {
		String[] names = ((String[][]) Emulator.get(table, "names"))[row];
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < table.getColumnCount(); i++) {
			s.append(i == 0 ? "" : " ").append(names[i]).append('=').append(table.getScore(row, i));
		}
		return s.toString();
	}

	@Test
	public void insertKeepsTheBestFirstTiesInArrivalOrderAndDropsTheLast() throws Exception {
		// Trace: after 50, 90 and 10 the row is c=90 b=50 d=10. e=50 ties with b and goes after
		// it, pushing d=10 out; 5 is below the last entry, so it is not inserted.
		HighScoreTable most = new HighScoreTable("Most", "aaa", 0, 1, 3, true);
		most.insert(0, "b", 50);
		most.insert(0, "c", 90);
		most.insert(0, "d", 10);
		assertEquals("c=90 b=50 d=10", row(most, 0));
		most.insert(0, "e", 50);
		most.insert(0, "", 5);
		assertEquals("a tie goes after the earlier entry", "c=90 b=50 e=50", row(most, 0));

		// Ascending: c=10, then 20 under an empty name (shown as a space), then b=30. Row 0 keeps
		// its defaults.
		HighScoreTable least = new HighScoreTable("Least", "zzz", 999, 2, 3, false);
		least.insert(1, "b", 30);
		least.insert(1, "c", 10);
		least.insert(1, "", 20);
		assertEquals("lowest first; an empty name is a space", "c=10  =20 b=30", row(least, 1));
		assertEquals("the other row is untouched", "zzz=999 zzz=999 zzz=999", row(least, 0));
	}

	@Test
	public void aScoreQualifiesOnlyByBeatingTheLastEntryOfItsRow() throws Exception {
		HighScoreTable most = new HighScoreTable("Most", "aaa", 0, 2, 3, true);
		// A new table is full of the default 0, so a score must be above 0 to get in.
		assertFalse("nothing beats an empty table with 0", most.isQualifying(0, 0));
		assertTrue(most.isQualifying(0, 1));
		for (int score : new int[] {90, 50, 10}) {
			most.insert(0, "x", score);
		}
		assertTrue(most.isQualifying(0, 11));
		assertFalse("equal to the last is not enough", most.isQualifying(0, 10));
		assertTrue("row 1 is still empty", most.isQualifying(1, 1));

		// Lowest first: with 20 and 30 in the row, 29 beats the last entry and 30 does not.
		HighScoreTable least = new HighScoreTable("Least", "zzz", 999, 1, 2, false);
		least.insert(0, "x", 20);
		least.insert(0, "y", 30);
		assertTrue(least.isQualifying(0, 29));
		assertFalse(least.isQualifying(0, 30));
	}

	@Test
	public void aSavedTableIsReadBackAndOneOfAnotherLayoutOrUnreadableIsRebuilt() throws Exception {
		// Saving and then building a table of the same store and layout reads the entries back,
		// with the default filling the third column.
		HighScoreTable table = new HighScoreTable("HallOfFame", "aaa", 0, 1, 3, true);
		table.insert(0, "ana", 300);
		table.insert(0, "bo", 200);
		table.save();
		assertEquals("ana=300 bo=200 aaa=0", row(new HighScoreTable("HallOfFame", "aaa", 0, 1, 3, true), 0));

		// With five columns instead of three, or ascending instead of descending, the stored
		// record is ignored and the row holds the new defaults.
		HighScoreTable wider = new HighScoreTable("HallOfFame", "new", 7, 1, 5, true);
		assertEquals("another layout starts afresh", "new=7 new=7 new=7 new=7 new=7", row(wider, 0));
		wider.insert(0, "cy", 100);
		wider.save();
		HighScoreTable ascending = new HighScoreTable("HallOfFame", "asc", 9, 1, 5, false);
		assertEquals("another order starts afresh", "asc=9 asc=9 asc=9 asc=9 asc=9", row(ascending, 0));

		// Overwriting record 1 with a four-byte record also makes the next table start from its
		// defaults.
		RecordStore store = RecordStore.openRecordStore("HallOfFame", true);
		store.setRecord(1, new byte[] {1, 3, 1, 0}, 0, 4);
		store.closeRecordStore();
		assertEquals("a cut record starts afresh", "aaa=0 aaa=0 aaa=0",
				row(new HighScoreTable("HallOfFame", "aaa", 0, 1, 3, true), 0));
	}
}
