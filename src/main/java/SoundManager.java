/*
 * Holds one static Sound per game event, loaded from tone resources, and plays them one at a time.
 * loadSounds must run before any play method. A load failure leaves that sound and every later one
 * null, and the play methods skip null sounds. Each play method that makes sound first stops
 * whatever currentSound holds. When sound is enabled, it then starts its own sound and records it
 * as currentSound, so that stopSound and setSoundEnabled can halt it. playSilence and the
 * playSilent methods do nothing.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

public class SoundManager {
    
    /** Set to false to mute all the game sounds.
     * 
     */
    private static boolean soundEnabled = true;
    
    private static Sound crashSound;
    private static Sound goalSound;
    private static Sound hitSound;
    private static Sound hornSound;
    private static Sound itemSound;
    private static Sound kickSound;
    private static Sound loseScreenSound;
    private static Sound winScreenSound;
    
    private static Sound menuSound;
    
    private static Sound tackleSound;
    private static Sound whistleSound;
	
	/**
	 * The last sound started by a play method, or null after stopSound; this is the only sound
	 * that stopSound and setSoundEnabled stop.
	 */
	private static Sound currentSound = null;
	
    /**
     * Load a sound from resources.
     * @param midlet Handle to the main midlet.
     * @param soundName File location for the sound.
     * @param buffer Buffer byte array used for loading data into temporarily.
     * @return A Sound containing the newly loaded Sound object.
     * @throws java.lang.Exception
     */
    public static Sound loadSound( MIDlet midlet, String soundName, byte[] buffer ) throws Exception {
        DataInputStream dataInput = new DataInputStream( midlet.getClass().getResourceAsStream( soundName ) );
        // A single read fills at most buffer.length bytes, which is 1000 when called from
        // loadSounds. The result is copied into an array sized to the count read, because the
        // shared buffer is overwritten by the next load. An empty resource makes read return -1,
        // and the allocation below then throws.
        int length = dataInput.read( buffer );
        byte[] nbuffer = new byte[ length ];
        System.arraycopy( buffer, 0, nbuffer, 0, nbuffer.length );
        Sound s = new Sound( nbuffer, Sound.FORMAT_TONE );
        dataInput.close();
        return s;
    }
    
	/**
	 * Load all the sounds.
	 * @param midlet Handle to the main midlet.
	 */
    public static void loadSounds( MIDlet midlet ) {
		try {
            byte[] buffer = new byte[1000];
			
			menuSound = loadSound( midlet, "/menu.ott", buffer );
			winScreenSound = loadSound( midlet, "/winscreen.ott", buffer );
			loseScreenSound = loadSound( midlet, "/losescreen.ott", buffer );
			itemSound = loadSound( midlet, "/item.ott", buffer );
			crashSound = loadSound( midlet, "/crash.ott", buffer );
			kickSound = loadSound( midlet, "/kick.ott", buffer );
            hornSound = loadSound( midlet, "/horn.ott", buffer );
            hitSound = loadSound( midlet, "/hit.ott", buffer );
            whistleSound = loadSound( midlet, "/whistle.ott", buffer );
            tackleSound = loadSound( midlet, "/tackle.ott", buffer );
            goalSound = loadSound( midlet, "/goal.ott", buffer );
		}
		catch( Exception ex ) {
			// A failed load skips all later loads, leaving those fields null; those sounds stay
			// silent.
			ex.printStackTrace();
		}
        
        // Every sound that loaded gets the same gain; the null checks skip sounds left unset by a
        // failed load.
        if( crashSound != null ) crashSound.setGain( 35 );
        if( goalSound != null ) goalSound.setGain( 35 );
        if( hitSound != null ) hitSound.setGain( 35 );
        if( hornSound != null ) hornSound.setGain( 35 );
        if( itemSound != null ) itemSound.setGain( 35 );
        if( kickSound != null ) kickSound.setGain( 35 );
        if( loseScreenSound != null ) loseScreenSound.setGain( 35 );
        if( winScreenSound != null ) winScreenSound.setGain( 35 );
        if( menuSound != null ) menuSound.setGain( 35 );
		if( tackleSound != null ) tackleSound.setGain( 35 );
		if( whistleSound != null ) whistleSound.setGain( 35 );
	}
    
	public static void setSoundEnabled( boolean b ) {
		soundEnabled = b;
		// Disabling stops the current sound but leaves currentSound set, so a later stopSound
		// still stops and clears it. Enabling again does not restart anything.
		if( !b && currentSound != null ) {
			currentSound.stop();
		}
	}
	
	public static void stopSound() {
		if( currentSound != null ) {
			currentSound.stop();
			currentSound = null;
		}
	}
	
	public static void playVictory() {
		// Stopping first means a new sound cuts off the looping menu tune or any other sound still
		// playing.
		stopSound();
		if( soundEnabled && winScreenSound != null ) {
			winScreenSound.play( 1 );
			currentSound = winScreenSound;
		}
	}
	
	public static void playSilence() {
	}
	
	public static void playMenu() {
		stopSound();
		if( soundEnabled && menuSound != null ) {
			// The menu tune is given a repeat count of 20, while every other sound is played once.
			menuSound.play( 20 );
			currentSound = menuSound;
		}
	}
	
	/**
	 * Runs the same steps as playVictory.
	 */
	public static void playVictoryAgain() {
		stopSound();
		if( soundEnabled && winScreenSound != null ) {
			winScreenSound.play( 1 );
			currentSound = winScreenSound;
		}
	}
	
	public static void playLoseScreen() {
		stopSound();
		if( soundEnabled && loseScreenSound != null ) {
			loseScreenSound.play( 1 );
			currentSound = loseScreenSound;
		}
	}
	
	public static void playSilentEffect(){
	}
	
	public static void playSilentSignal(){
	}
	
	public static void playSilentTone(){
	}
	
	public static void playItem(){
		stopSound();
		if( soundEnabled && itemSound != null ) {
			itemSound.play( 1 );
			currentSound = itemSound;
		}
	}
	
	public static void playCrash(){
		stopSound();
		if( soundEnabled && crashSound != null ) {
			crashSound.play( 1 );
			currentSound = crashSound;
		}
	}
	
	public static void playKick(){
		stopSound();
		if( soundEnabled && kickSound != null ) {
			kickSound.play( 1 );
			currentSound = kickSound;
		}
	}
	
	public static void playTackle() {
		stopSound();
		if( soundEnabled && tackleSound != null ) {
			tackleSound.play( 1 );
			currentSound = tackleSound;
		}
	}
	
	public static void playHit() {
		stopSound();
		if( soundEnabled && hitSound != null ) {
			hitSound.play( 1 );
			currentSound = hitSound;
		}
	}
	
	public static void playHorn(){
		stopSound();
		if( soundEnabled && hornSound != null ) {
			hornSound.play( 1 );
			currentSound = hornSound;
		}
	}
	
	public static void playWhistle(){
		stopSound();
		if( soundEnabled && whistleSound != null ) {
			whistleSound.play( 1 );
			currentSound = whistleSound;
		}
	}
	
	public static void playGoal() {
		stopSound();
		if( soundEnabled && goalSound != null ) {
			goalSound.play( 1 );
			currentSound = goalSound;
		}
	}
}
