/*
 * Keeps a grid of ranked name and score lists in a device record store, one list per row, each
 * with a fixed number of entries. The constructor loads the table from record 1 of the named
 * store. It instead fills every entry with the default name and score and writes that when the
 * store is new, unreadable, or holds a different row count, column count or order flag. insert and
 * isQualifying work on the arrays in memory only; save writes the whole table back over record 1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class HighScoreTable {
    private String storeName;
    
    private String[][] names;
    private int[][] scores;
    private int rowCount;
    private int columnCount;
	private boolean descending;
    
    public HighScoreTable( String record, String defaultName, int defaultScore, int rows, int cols, boolean desc ) 
	throws Exception {
		storeName = record;
		RecordStore recordStore = null;
		boolean initialize = false;
		try {
			recordStore = RecordStore.openRecordStore( record, true  );
		} catch( Exception ex ) {
			// When the store cannot be opened it is deleted and recreated, and the table is then
			// filled with defaults.
			RecordStore.deleteRecordStore( record );
			recordStore = RecordStore.openRecordStore( record, true  );
			initialize = true;
		}
		if( recordStore.getNumRecords() != 0 ) {
			byte[] data = recordStore.getRecord( 1 );
			DataInputStream input = null;
			try {
				input = new DataInputStream(
					new ByteArrayInputStream( data ) 
				);
				// These locals shadow the fields, which are set from the constructor arguments
				// after this block.
				byte rowCount = input.readByte();
				byte columnCount = input.readByte();
				boolean descending = input.readBoolean();
				// a stored table with a different layout is discarded and rebuilt
				if( rowCount != rows || columnCount != cols || descending != desc ) {
					input.close();
					input = null;
					
					recordStore.closeRecordStore();
					RecordStore.deleteRecordStore( record );
					recordStore = RecordStore.openRecordStore( record, true );
					initialize = true;
				} else {
					names = new String[ rowCount ][];
					scores = new int[ rowCount ][];
					for( int i = 0; i < rowCount; i++ ) {
						names[i] = new String[ columnCount ];
						scores[i] = new int[ columnCount ];
						for( int j = 0; j < columnCount; j++ ) {
							names[i][j] = input.readUTF();
							scores[i][j] = input.readInt();
						}
					}
					input.close();
					input = null;
				}
			} catch( Exception e ) {
				// Any read failure, such as a short record, discards the store just as a layout
				// mismatch does.
				recordStore.closeRecordStore();
				RecordStore.deleteRecordStore( record );
				recordStore = RecordStore.openRecordStore( record, true );
				initialize = true;
			} finally {
				if( input != null ) input.close();
				input = null;
			}
		}
		rowCount = rows;
		columnCount = cols;
		descending = desc;
		// A recreated store is empty, so this addRecord creates record 1, the record that save
		// overwrites.
		if( recordStore.getNumRecords() == 0 || initialize ) {
			names = new String[ rows ][];
			scores = new int[ rows ][];
			
			for( int i = 0; i < rows; i++ ) {
				names[i] = new String[ cols ];
				scores[i] = new int[ cols ];
				for( int j = 0; j < cols; j++ ) {
					names[i][j] = defaultName;
					scores[i][j] = defaultScore;
				}
			}
			byte[] data = serialize();
			recordStore.addRecord( data, 0, data.length );
		}
		recordStore.closeRecordStore();
    }
    
    public void save() throws Exception {
        RecordStore recordStore = RecordStore.openRecordStore( storeName, true );
        try {
            byte[] data = serialize();
            recordStore.setRecord( 1, data, 0, data.length );
        } finally {
            recordStore.closeRecordStore();
        }
    }
    
    private byte[] serialize() throws Exception {
        byte[] ret;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream( baos );
            
            output.writeByte( rowCount );
            output.writeByte( columnCount );
			output.writeBoolean( descending );
            for( int i = 0; i < rowCount; i++ ) {
                for( int j = 0; j < columnCount; j++ ) {
                    output.writeUTF( names[i][j] );
                    output.writeInt( scores[i][j] );
                }
            }
            
            ret = baos.toByteArray();
        } catch( Exception e ) {
            throw e;
        } finally {
            if( baos != null ) baos.close();
            baos = null;
        }
        return ret;
    }
    
    public int getColumnCount() {
        return columnCount;
    }
    
    public boolean isQualifying( int rowIndex, int score ) {
        // The last column holds the worst score still kept, and a tie does not qualify. With
        // descending true and scores 90, 70, 50, a score of 51 qualifies and 50 does not.
        int lowestScore = scores[ rowIndex ][ columnCount - 1 ];
		if( descending ) {
			return( score > lowestScore );
		} else {
			return( score < lowestScore );
		}
    }
    
    public int getScore( int rowIndex, int columnIndex ) {
        return scores[rowIndex][columnIndex];
    }
    
    /**
     * Changes only the arrays in memory; save must be called to keep the change.
     */
    public void insert( int rowIndex, String name, int score ) {
        // writeUTF throws on a null string, so null and empty names are both stored as a single
        // space.
        if( name == null || name.equals( "" ) ) {
            name = " ";
        }
		
		// Walks from the worst entry toward the best while the new score strictly beats it, so a
		// tie lands after existing equal scores. Example, descending, with 90, 70, 50 and score
		// 80: i stops at 0 and becomes slot 1.
		int i = columnCount - 1;
        if( descending ) {
			while( i >= 0 && score > scores[rowIndex][i] ) 
				--i;
		} else {
			while( i >= 0 && score < scores[rowIndex][i]) 
				--i;
		}
        ++i;
        
        // Moves entries from the slot onward down by one, dropping the last, so 90, 70, 50 becomes
        // 90, 70, 70 before 80 is written at slot 1. A score that beats nothing gives slot
        // columnCount, so nothing moves.
        for( int j = columnCount - 2; j >= i; j-- ) {
            names[rowIndex][j + 1] = names[rowIndex][j];
            scores[rowIndex][j + 1] = scores[rowIndex][j];
        }
        // overwrite value at position (rowIndex, i) if there is still room...
        if( i < columnCount ) {
			names[rowIndex][i] = name;
			scores[rowIndex][i] = score;
		}
    }
    
}
