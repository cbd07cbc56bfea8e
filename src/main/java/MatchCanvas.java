/*
 * Runs a top-down four-a-side football game on a 176x208 canvas, with a cup mode (gameMode 0,
 * saved in the CupSave record store) and a single-match mode; slots 0-3 form team 0 and slots 4-7
 * team 1. changeScreen puts the canvas into loading state 1, where update calls the target
 * screen's loader at every 10 percent and then switches to nextState; List screens 2 to 4 move on
 * through commandAction. On screen 0, update runs either updateMatch (clock, AI, ball physics,
 * collisions) or the duel loop, and paintContent draws whatever screenState and gameState select.
 * Positions are fixed point with 7 fraction bits, and update, paint and the key handlers share
 * every field under the object lock.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class MatchCanvas extends ScoreScreen {

    // --- Core constants ---
    private static final int MAX_PLAYERS = 8;
    /**
     * Sizes the per-team arrays. eventType, eventTimer and eventArg also use it, but as the two
     * tag slots that addEvent rotates through.
     */
    private static final int MAX_TEAMS = 2;
    /**
     * Pickups 0 and 1 refill health and pickups 2 and 3 start speedBoostTimer (see checkPickups);
     * paintPickupMarkers picks the sprite row by the same split.
     */
    private static final int MAX_PICKUPS = 4;
    /**
     * Pixels per 600 ms that updateCharge moves the state-6 marker. At deltaTime 60 it adds (32*60
     * << 7)/600 = 409, about 3.2 pixels.
     */
    private static final int CHARGE_SPEED = 32;

    /**
     * gameState values for the duel: 1 is the 4000 ms lineup and 2 the fight. Other values used
     * here are 0 play, 3 waiting for kickoff, 4 after the first half, 5 match over, and 6, the
     * sequence that takes a unit with no health off the pitch (updateCharge, handleDefeat).
     */
    private static final int STATE_DUEL_LINEUP = 1;
    private static final int STATE_DUEL = 2;

    private NullAdapter gameData;
    /**
     * drawLoadingScreen paints its background only while this is false; changeScreen and resume
     * clear it.
     */
    private boolean backgroundDrawn = false;
    private int countdownTimer = 0;
    private boolean started = false;
    private boolean inMatch;
    /**
     * -1 until start runs; 0 match, 1 loading, 2 mode List, 3 homeShirt List, 4 awayShirt List, 5
     * start text, 6 shirt strip, 7 results, 8 closing message.
     */
    private int screenState = -1;
    /**
     * Milliseconds since the current screen state began, capped at 40000; it paces the loading
     * steps.
     */
    private int stateFrames = 0;
    /**
     * Screen entered when loading reaches 100; it also picks the loader that update calls at each
     * step.
     */
    private int nextState;
    private int ballYFixed;
    /**
     * Set by setMatchState when a finished cup match's score went into the high-score table;
     * drawStatsScreen then adds a line.
     */
    private boolean newHighScore = false;
    /**
     * Team 0's shirt, 0 to 7. It indexes the shirt icon strip, the SPRID_SHIRTS cells and
     * setTeamColor; after selection awayShirt never equals it.
     */
    private int homeShirt;
    private int awayShirt;
    /**
     * Quarter sine wave, 91 entries peaking near 256 at index 90, read through sinDegrees.
     */
    private int[] sinTable;
    /**
     * Runs 0 to 100 in steps of 10 while screenState is 1.
     */
    private int loadProgress;
    /**
     * Result flags with awayWon; loadScreenData clears both, and both false means no winner yet.
     */
    private boolean homeWon;
    private boolean awayWon;
    private int moveTarget;
    /**
     * Set at load step 20 from sprite 0, as is ballHeight.
     */
    private int ballWidth;
    /**
     * Set to 8000 ms when a unit's health reaches 0; drawKnockoutMarker animates at knockoutX,
     * knockoutY while it runs.
     */
    private int knockoutTimer;
    /**
     * Fixed at 35 by load step 20, like playerWidth.
     */
    private int playerHeight;
    private boolean isMoving;
    private Font textFont;
    /**
     * Colour index for each entry of lines, filled together by setText and wrapLine, 100 at most.
     */
    private int[] lineStyles = new int[100];
    /**
     * Text box geometry set by beginText and used by paintText.
     */
    private int areaWidth;
    private int areaHeight;
    private int areaX;
    private int areaY;
    private int lineCount = 0;
    private String[] lines = new String[100];
    private int lineHeight;
    /**
     * Index of the first shown line; applyScroll moves it a page (visibleLines) at a time.
     */
    private int firstLine;
    private int boardWidth;
    private boolean selectHint = false;
    private short[] coinFrames = null;
    private short[] maskFrames = null;
    private short[] fontFrames = null;
    private short[] boardFrames = null;
    private short[] buttonSpriteFrames = null;
    private short[] borderFrames = null;
    private short[] unitFrames = null;
    private short[] bubbleFrames = null;
    private short[] arrowFrames = null;
    private short[] strikeFrames = null;
    private short[] pieFrames = null;
    /**
     * Pixel top-left that updateScroll steers the camera toward, paired with cameraTargetY.
     */
    private int cameraTargetX;
    /**
     * 0..1999 ms cycle for pickup and celebration frames; animTick cycles 0..999 for blinking.
     */
    private int animTick1 = 0;
    private int animTick = 0;
    /**
     * Camera top-left in 1/128 pixels, paired with scrollY and kept in range by clampScroll.
     */
    private int scrollX;
    private int scrollY;
    private int cameraTargetY;
    private boolean initDone = false;
    /**
     * Milliseconds in the current duelPhase, capped at 20000 and reset when the phase changes.
     */
    private int duelTimer;
    /**
     * 0 waits for a key after 2000 ms, 1 is the fight, 2 follows the end of the round.
     */
    private int duelPhase;
    private int eventTick;
    private int eventIndex;
    private int eventStateA;
    private int eventStateB;
    private int countdownSeconds;
    private int flightTime;
    private int eventFlash;
    /**
     * Within the first duelCount entries, even entries hold team-0 slots and odd entries their
     * team-1 opponents; entries 0 and 1 are the only pair that can lose health.
     */
    private int[] duelPlayers;
    private int duelCount;
    /**
     * Per-slot fire and left keys for the duel; updateDuelAi sets them for the computer side.
     */
    private boolean[] duelFireHeld;
    private boolean[] duelLeftHeld;
    /**
     * X of the state-6 marker in 1/128 pixels; cameraShift holds its row and chargeDelay its 1000
     * ms stop.
     */
    private int charge;
    private int cameraShift;
    private int chargeDelay;
    /**
     * Bound on each ball speed component during a kick's flight, set by launch.
     */
    private int ballSpeedCap;
    /**
     * Number of text rows that fit the box, computed by beginText.
     */
    private int visibleLines;
    /**
     * 0 in open play, 1 after team 0 scores in the top goal, 2 after team 1 scores in the bottom
     * goal.
     */
    private int goalResult;
    /**
     * 0 for the cup and 1 for a single match; commandAction maps List entry 0 to 1 and entry 1 to
     * 0.
     */
    private int gameMode;
    private int playerDeadTimer;
    /**
     * Launch speed with ballSpeedY; getFlightSpeedX scales it down as flightTimeLeft runs out.
     */
    private int ballSpeedX;
    private int ballSpeedY;
    private int fetchPlayer;
    private int tackleDelay;
    private int returnDelay;
    private int guardDelay;
    /**
     * While true, the ball is fixed to the feet of the ballHolder slot.
     */
    private boolean ballHeld;
    private int ballHolder;
    private int guardIndex;
    /**
     * After a pass, this holds back checkSwitchPlayer's distance-based swap for the flight time;
     * it only counts down while the ball is loose.
     */
    private int autoSwitchDelay;
    private int ballPrevYFixed;
    /**
     * The last slot to lose or kick the ball; while regrabTimer runs, that slot can't take it
     * back.
     */
    private int lastBallHolder;
    private int regrabTimer;
    /**
     * Milliseconds after a kick during which canTakeBall refuses most takers; a shot sets it to
     * half the flight time.
     */
    private int cooldown;
    /**
     * Set from cupStage or from awayShirt's rank; higher values raise the AI's lead, tackle and
     * attack odds.
     */
    private int opponentLevel;
    /**
     * Total sideways speed a charged shot gains over its flight, paired with curlY.
     */
    private int curlX;
    private int curlY;
    private int ballPrevXFixed;
    /**
     * Top-left of each unit's sprite box in 1/128 pixels, paired with playerYFixed.
     */
    private int[] playerXFixed;
    private int[] playerYFixed;
    /**
     * Height of a unit thrown in the duel, in 1/128 pixels.
     */
    private int[] liftHeight;
    private int[] playerLastX;
    private int[] playerLastY;
    /**
     * 300 ms after a duel hit; paintUnit draws sprite 9 on the unit while it runs.
     */
    private int[] hitFlashTimer;
    private int[] duelCharge;
    /**
     * 0 after a health pickup and 1 after a speed pickup; picks the mark sprite in paintUnit.
     */
    private int[] pickupKind;
    private int[] pickupFlashTimer;
    /**
     * Runs 5000 ms after a speed pickup; it raises target speeds and doubles speed changes and
     * kick charging.
     */
    private int[] speedBoostTimer;
    /**
     * Team slot 0 starts at 150 and other slots at 100; isAlive treats 0 as out.
     */
    private int[] health;
    private int[] maxHealth;
    /**
     * Milliseconds left of a slide tackle (1400) or of the lock after a kick (500); steering is
     * ignored while it runs.
     */
    private int[] attackTimer;
    /**
     * Set to 2000 ms by a hit; the unit lies down and can't act until it ends.
     */
    private int[] stunTimer;
    /**
     * While non-zero, canBeHit returns false.
     */
    private int[] protectTimer;
    /**
     * Damage the current tackle or duel strike deals; it is zeroed once it lands.
     */
    private int[] attackDamage;
    /**
     * While non-zero, a holder can't lose the ball by contact.
     */
    private int[] holdGuardTimer;
    /**
     * Current speed per axis; updatePlayer eases it toward targetVelocityX and targetVelocityY.
     */
    private int[] velocityX;
    private int[] velocityY;
    private int[] targetVelocityX;
    private int[] targetVelocityY;
    /**
     * Shown direction, 0 (up) to 7 clockwise; wantedDir is where it turns to, and turnAccum
     * gathers the milliseconds that pay for each step.
     */
    private int[] facingDir;
    private int[] wantedDir;
    private int[] turnAccum;
    /**
     * Walk cycle of 0..599 ms that picks the running frame in paintUnit.
     */
    private int[] animFrames;
    /**
     * 64 particles, 8 per slot, each with position and speed in 1/128 pixels.
     */
    private boolean[] activeParticles;
    private int[] particleX;
    private int[] particleY;
    private int[] particleVelocityX;
    private int[] particleVelocityY;
    /**
     * Cleared by handleDefeat when a downed unit is taken off; startMatch sets it for all slots.
     */
    private boolean[] onPitch;
    private int playerWidth;
    private int ballHeight;
    private int[] eventArg;
    private int[] eventTimer;
    private int[] eventType;
    private int eventWriteIndex = 0;
    /**
     * Shirt strip position, 1000 per icon step.
     */
    private int shirtScroll;
    /**
     * -1 before a cup starts; onLoadStep adds one at each shirt strip, and at 6 a win leads to
     * screen 8.
     */
    private int cupStage;
    /**
     * When set, initScreen reports a match that is both in progress and over.
     */
    private boolean cheat = false;
    /**
     * Read through isMatchOver, with inMatch read through isInMatch.
     */
    private boolean matchOver = false;
    private int bannerClock = 0;
    private int comboTicks = 0;
    /**
     * Pickup state; pickupX and pickupY are the pickup's centre in world pixels.
     */
    private boolean[] pickupActive;
    private int[] pickupX;
    private int[] pickupY;
    /**
     * Per-slot direction flags. Key handlers set them for playerIndex and steerUnit for AI units;
     * updateFacing reads them.
     */
    private boolean[] rightPressed;
    private boolean[] leftPressed;
    private boolean[] upPressed;
    private boolean[] downPressed;
    private boolean[] upRightPressed;
    private boolean[] upLeftPressed;
    private boolean[] downRightPressed;
    private boolean[] downLeftPressed;
    private int yValue;
    private int tileWidth;
    private int setPos;
    private int rad;
    private int bonus;
    /**
     * Goals for team 0 and team 1.
     */
    private int[] scores;
    /**
     * 0 for the first half and 1 for the second.
     */
    private int matchHalf;
    /**
     * The match clock counts down from 1:30; clockMillis carries leftover milliseconds.
     */
    private int minutes;
    private int seconds;
    private int clockMillis;
    /**
     * Slot moved by the state-6 sequence.
     */
    private int chargeIndex;
    /**
     * Set by resolveCollisions for overlapping units and cleared at the start of each frame's
     * physics.
     */
    private boolean[] touching;
    /**
     * 0 idle, 1 charging a kick, 2 kick to fire on the next physics update.
     */
    private int[] throwState;
    /**
     * A tackle request, used up when updatePlayer starts the slide.
     */
    private boolean[] attackPressed;
    /**
     * Set when key 0 is released; updateMatch then calls switchPlayer, which clears it.
     */
    private boolean zeroKeyReleased;
    /**
     * Kick charge of the holder, 0 to 1200 ms, shared by the meters and the AI.
     */
    private int chargeTime;
    /**
     * Height of the play area above the footer; clips, visibility tests and the camera use it.
     */
    private int fieldDepth;
    /**
     * After the footer is drawn it holds 2500 ms; paintFooter only draws while it is 0.
     */
    private int footerHoldTime;
    /**
     * Shared by all instances and read only through randomInt.
     */
    private static Random random;
    private Image backImage = null;
    private Image vsImage = null;
    private Image coinMaskImage = null;
    private Image shirtIconImage = null;
    private Image borderImage = null;
    /**
     * One 24x24 cut-out per shirt for the List screens, filled by loadShirtIcons.
     */
    private Image[] playerImages;
    private Image[] cupIcons;
    /**
     * The slot the player controls, always team 0 outside the duel.
     */
    private int playerIndex = 0;
    /**
     * resetGame sets it and switchPlayer clears it; while false, checkBallContact turns the
     * controlled slot when it takes the ball.
     */
    private boolean initialized = false;
    /**
     * Current match state (see STATE_DUEL_LINEUP); stateTime counts milliseconds since
     * setMatchState, capped at 20000.
     */
    private int gameState;
    private int stateTime;
    private List menuList = null;
    /**
     * Static and rebuilt by initScreen; showListMenu adds it to every List.
     */
    public static Command backCmd;
    /**
     * Milliseconds per team: the AI's wait scale and the floor for its odds.
     */
    private int[] teamReactionDelay;
    /**
     * 0 after reset, 1 or 2 from updateTeamTactics; read by pickFormationRole.
     */
    private int[] teamTactic;
    /**
     * Milliseconds an AI unit waits before acting again.
     */
    private int[] aiWaitTimer;
    /**
     * Milliseconds a unit has kept overlapping another, capped at 10000.
     */
    private int[] contactTime;
    /**
     * AI target top-left in 1/128 pixels, paired with moveTargetY.
     */
    private int[] moveTargetX;
    private int[] moveTargetY;
    public static Command okCommand;

	private boolean waiting = false;
	private int stepCount;
	private int knockoutX;
	private int knockoutY;
	/**
	 * Set by setText and cleared by beginText, changeScreen and setMatchState; while set, screens
	 * reuse their laid-out text.
	 */
	private boolean dialogOpen = false;
	/**
	 * Per-icon draw offsets (x, y) read by paintUnit, with extraBoxOffsets for icons from 100.
	 */
	private short[] boxOffsets = null;
	private short[] box1Data = null;
	private short[] extraBoxOffsets = null;
	private short[] extraBox2 = null;
	private short[] extraBox4 = null;
	private short[] extraBox1 = null;
	private int viewX;
	private int viewY;
	private int viewSize;
	/**
	 * Duel round time, 0 to 20000 ms.
	 */
	private int roundTimer;
	private int[] unitValues;
	private int[] unitCounters;
	private int[] unitMarks;
	private int[] unitSteps;
	private int storedState;
	private boolean[] unitMarked;
	private boolean[] unitReady;
	private boolean[] unitVisible;
	/**
	 * Points from tackles and duel hits, shown in the stats.
	 */
	private int hitScore;
	/**
	 * The sprite sheet /soccer.png, loaded at load step 60.
	 */
	private Image spriteImage = null;
	private int scrollOffset = 0;
    private short[] box3Data = null;
    /**
     * Next tip to show, 0 to 4; saved in CupSave.
     */
    private int tipIndex;
    private int tileHeight;
    /**
     * Camera speed per axis, paired with scrollSpeedY, limited in updateScroll.
     */
    private int scrollSpeedX;
    private int scrollSpeedY;
    private int ballXFixed;
    private int activePlayer;
    /**
     * True when loadGame read a valid cup save; resume then reopens the cup.
     */
    private boolean cupSaveFound = false;
    /**
     * Points carried from earlier cup matches, read from the third int of the save.
     */
    private int previousScore;
    private int goalScore;
    private boolean winnerFound;
    /**
     * Sprite records of (sx, sy, width, height), 105 of them, loaded by loadSpriteRects.
     */
    private short spriteRects[] = null;
    private short effectSprite[] = null;
    private int scroll = 0;
    private boolean scoredLastFrame = false;
    private int startingPlayer;
    private int tileSize;
    /**
     * Ball height above the pitch; ballLiftSpeed changes it and drawBall picks frames and rise
     * from it.
     */
    private int ballAltitude;
    private int ballLiftSpeed;
    /**
     * Milliseconds left in the current kick; flightTime holds the full length.
     */
    private int flightTimeLeft;
    private int dir;
    private int[] particleType;
    private boolean continuePressed = false;
    /**
     * Set to 2 by each goal; drawGoalBanner draws only in that mode.
     */
    private int goalBannerMode = 0;
    private boolean[] flaggedUnits;
    private boolean[] markedUnits;
    /**
     * /menu_arrows.png, a strip of three equal frames for the text box.
     */
    private Image arrowImage = null;


	/**
	 * Record indices into spriteRects for the footer; the digits are records 53 to 62.
	 */
	public static final int SPRID_CLOCK_COLON = 63;
	public static final int SPRID_SCORE_DASH = 64;
	public static final int SPRID_DIGIT0 = 53;
	public static final int SPRID_SHIRTS = 74;
	public static final int SPRID_FOOTER_FILL = 52;
	public static final int SPRID_FOOTER = 51;

	/**
	 * Marks drawn by paintLeftMeter (MARK0), paintRightMeter (MARK1) and paintDuelChargeBar
	 * (MARK2); paintUnit also uses record 13 as the speed-pickup mark.
	 */
	public static final int SPRID_MARK0 = 13;
	public static final int SPRID_MARK1 = 76;
	public static final int SPRID_MARK2 = 12;
	private short box2Data[] = null;
	private short box4Data[] = null;
	private short extraBox3[] = null;
	private int playerIndex2;
	private int goalId;
	private int hudHeight;

    /**
     * Tile records start at 77. drawTileSprite adds TEX_TILE_START to its tile number, so
     * TEX_TILE_FIRST and TEX_TILE_SKY are tile numbers for records 92 and 91.
     */
    private static final int TEX_TILE_START = 77;
    private static final int TEX_TILE_FIRST = 15;
    private static final int TEX_TILE_SKY = 14;

    /**
     * These three are absolute record indices, passed directly to drawFrame and drawFrameInRect.
     */
    private static final int TEX_ICON_STOPWATCH = 70;
    private static final int TEX_ICON_WINGBORDER = 73;
    private static final int TEX_TILE_FIELDBORDER = 72;
    private short[] specSprite = null;
    private int visible;
    private int duration;
    private int prevAng;
    private boolean cupFlag2 = false;
    private boolean finished3 = false;
	private int agroStep;
	private int[] cursorBoost;
	private int targetCount;
    private boolean stateReady = false;
    private int selectedOption;
    /**
     * 1 pages the text down and -1 pages it up; applyScroll uses it up and clears it.
     */
    private int scrollRequest;
    private int roundIndex;
    private int teamIndex;
    private int levelIndex;
    private int stageIndex;
    private int roundCount;
    private int[] playerFrame;
    private int[] playerState;
    private int[] playerAnim;
    private int[] playerDirection;
    private int[] playerCounter;
    private boolean resultShown = false;
    /**
     * Score written into CupSave by saveGame.
     */
    private int savedScore;
    private int stateCounter;
    private boolean keyInput = false;
    private int[] teamOrder;
  private int idleTicks = 0;
  private int phase;
  private boolean paused;
  private int wrapWidth;
  private boolean showFrame;
  private Font font;
  private boolean[] playerFlags;
  private int possession;
  private int[] timers;
  private Image[] images;
  private int[] listIds;


    /**
     * Must run before the first update or paint: it loads spriteRects, which getSpriteHeight needs
     * for fieldDepth, and allocates every per-slot array the game loop indexes. A failing loadGame
     * is swallowed, so cupSaveFound keeps whatever value it had.
     */
    public void initScreen(Object resourceData) throws Exception {
        super.initScreen(resourceData);
        this.gameData = (NullAdapter) resourceData;

        // random is static, so every instance shares this generator; it is reseeded from the clock
        // here.
        random = new Random(System.currentTimeMillis());

        // okCommand and backCmd are static and replaced on each call; showListMenu adds both to
        // the List it builds.
        okCommand = new Command(midlet.getString(19), Command.OK, 1);

        // playerImages gets one cut-out per shirt from loadShirtIcons, and cupIcons is filled by
        // loadCupIcons.
        this.playerImages = new Image[8];
        this.cupIcons = new Image[3];

        loadAssets();
        try {
            loadGame("CupSave");
        } catch (Exception e) {
        }

        if (cheat) {
            inMatch = true;
            matchOver = true;
        } else {
            // A saved cup counts as a match in progress, so the title offers Continue.
            inMatch = cupSaveFound;
            matchOver = false;
        }
        // The deepest y the footer sprite may reach. Its full height must fit above 208.
        this.fieldDepth = 208 - getSpriteHeight(SPRID_FOOTER);
        // 91 entries cover 0 to 90 degrees inclusive; sinDegrees mirrors them over the full
        // circle.
        sinTable = new int[91];

        pickupActive = new boolean[MAX_PICKUPS];
        pickupX = new int[MAX_PICKUPS];
        pickupY = new int[MAX_PICKUPS];
        onPitch = new boolean[MAX_PLAYERS];
        duelPlayers = new int[MAX_PLAYERS];
        liftHeight = new int[MAX_PLAYERS];
        pickupFlashTimer = new int[MAX_PLAYERS];
        pickupKind = new int[MAX_PLAYERS];
        speedBoostTimer = new int[MAX_PLAYERS];
        touching = new boolean[MAX_PLAYERS];
        hitFlashTimer = new int[MAX_PLAYERS];
        duelFireHeld = new boolean[MAX_PLAYERS];
        duelLeftHeld = new boolean[MAX_PLAYERS];
        rightPressed = new boolean[MAX_PLAYERS];
        leftPressed = new boolean[MAX_PLAYERS];
        upPressed = new boolean[MAX_PLAYERS];
        downPressed = new boolean[MAX_PLAYERS];
        upRightPressed = new boolean[MAX_PLAYERS];
        upLeftPressed = new boolean[MAX_PLAYERS];
        downRightPressed = new boolean[MAX_PLAYERS];
        downLeftPressed = new boolean[MAX_PLAYERS];
        throwState = new int[MAX_PLAYERS];
        attackPressed = new boolean[MAX_PLAYERS];
        playerXFixed = new int[MAX_PLAYERS];
        playerYFixed = new int[MAX_PLAYERS];
        holdGuardTimer = new int[MAX_PLAYERS];
        // 64 particle slots, so spawnHitParticles can give each of the 8 slots a block of 8.
        activeParticles = new boolean[64];
        particleX = new int[64];
        particleY = new int[64];
        particleVelocityX = new int[64];
        particleVelocityY = new int[64];

        duelCharge = new int[MAX_PLAYERS];
        health = new int[MAX_PLAYERS];
        maxHealth = new int[MAX_PLAYERS];
        attackTimer = new int[MAX_PLAYERS];
        stunTimer = new int[MAX_PLAYERS];
        protectTimer = new int[MAX_PLAYERS];
        attackDamage = new int[MAX_PLAYERS];
        playerLastX = new int[MAX_PLAYERS];
        playerLastY = new int[MAX_PLAYERS];
        targetVelocityX = new int[MAX_PLAYERS];
        targetVelocityY = new int[MAX_PLAYERS];
        velocityX = new int[MAX_PLAYERS];
        velocityY = new int[MAX_PLAYERS];
        animFrames = new int[MAX_PLAYERS];
        facingDir = new int[MAX_PLAYERS];
        wantedDir = new int[MAX_PLAYERS];
        turnAccum = new int[MAX_PLAYERS];

        contactTime = new int[MAX_PLAYERS];
        aiWaitTimer = new int[MAX_PLAYERS];
        moveTargetX = new int[MAX_PLAYERS];
        moveTargetY = new int[MAX_PLAYERS];

        teamTactic = new int[MAX_TEAMS];
        teamReactionDelay = new int[MAX_TEAMS];

        scores = new int[MAX_TEAMS];
        // These use MAX_TEAMS as a size but hold the two tag slots that addEvent rotates through,
        // not one per team.
        eventType = new int[MAX_TEAMS];
        eventTimer = new int[MAX_TEAMS];
        eventArg = new int[MAX_TEAMS];

        // backCmd takes its label from the midlet's text 5 through lookupText, unlike most screen
        // text, which comes from loadStringResource.
        backCmd = new Command(lookupText(5), Command.BACK, 2);

        // Quarter-wave sine table (0..90 degrees, fixed point) built by incremental rotation
        int one = 32768;
        int shift = 15;
        int degrees = 360;
        int sin = 0;
        int cos = one;
        // One degree in units of 1/32768: 2*32768*31415 = 2,058,813,440, close to the int limit,
        // then /360 and /10000 give 571 (2*pi/360*32768 is about 571.9).
        int step = 2 * one * 31415 / degrees / 10000;
        for (int angleIndex = 0; angleIndex <= 90; angleIndex++) {
            // Each pass rotates (cos, sin) by one degree, and the new cos feeds the sin update.
            // Entries keep sin >> 7, so index 90 lands near 32768 >> 7 = 256, the scale
            // drawGoalBanner divides by.
            sinTable[angleIndex] = sin >> 7;
            cos -= sin * step >> shift;
            sin += cos * step >> shift;
        }
    }


    /**
     * Loader for screen 7. update passes loadProgress as progress, so the field test equals
     * progress == 0. Step 0 plays the win or loss tune chosen by homeWon, and step 30 loads the
     * panel background that drawPanelWithTitle paints.
     */
    public void handleCue(int progress) {
        if (this.loadProgress == 0) {
            if (this.homeWon) {
                SoundManager.playVictoryAgain();
            } else {
                SoundManager.playLoseScreen();
            }
        } else if (progress == 30 && backImage == null) {
            try {
                this.backImage = Image.createImage("/menu_ball.png");
            } catch (Exception ignored) {

            }
        }

    }

    /**
     * Loader for screen 8. Only step 30 does work, loading menu_ball.png if no earlier screen has.
     */
    public void loadCueImage(int progress) {
        if (this.loadProgress != 0) {
            if (progress == 30 && backImage == null) {
                try {
                    this.backImage = Image.createImage("/menu_ball.png");
                } catch (Exception ignored) {

                }
            }

        }
    }

    public void onLoadStep(int progress) {
        int attempt;
        switch (progress) {
            case 0:
                ++this.cupStage;
                // Picks the next cupStage value while skipping the homeShirt index. With homeShirt 2,
                // a cupStage of 2 or more maps one higher, so 2 becomes 3.
                this.awayShirt = this.cupStage;
                if (this.awayShirt >= this.homeShirt) {
                    ++this.awayShirt;
                }

                this.shirtScroll = 6000;
                break;
            case 30:
                attempt = 0;

                while (attempt < 9) {
                    try {
                        if (this.shirtIconImage == null) {
                            this.shirtIconImage = Image.createImage("/shirt_icons.png");
                        }
                    } catch (Exception ignored) {

                    }
                    ++attempt;
                }
                break;
            case 70:
                try {
                    if (this.backImage == null) {
                        this.backImage = Image.createImage("/menu_ball.png");
                    }
                    if (this.vsImage == null) {
                        this.vsImage = Image.createImage("/vs.png");
                    }
                } catch (Exception ignored) {

                }
        }

    }

    public void onLoadDone(int progress) {
        if (progress == 0) {
            SoundManager.stopSound();
            SoundManager.playMenu();
        } else if (progress == 30 && backImage == null) {
            try {
                this.backImage = Image.createImage("/menu_ball.png");
            } catch (Exception ignored) {

            }
        }

    }

    public synchronized void update(int deltaTime, int ticks) {
        animTick1 = (animTick1 + deltaTime) % 2000;
        animTick = (animTick + deltaTime) % 1000;

        this.applyScroll();
        this.stateFrames += deltaTime;
        if (this.stateFrames > 40000) {
            this.stateFrames = 40000;
        }

        switch (this.screenState) {
            case 0:
                footerHoldTime = decayTowardZero(footerHoldTime, deltaTime);
                if (this.gameState == STATE_DUEL) {
                    // Only the first duelCount entries of duelPlayers are complete home/away
                    // pairs (see the draw branch of updateMatch).
                    for (int entry = 0; entry < this.duelCount; ++entry) {
                        updateDuelPair(deltaTime, entry);
                    }
                    updateDuelClock(deltaTime);
                } else {
                    updateMatch(deltaTime);
                }
                break;
            case 1:
                // With nextState 0, the step at loadProgress c waits until 30*c ms have passed
                // since the state began. stateFrames is not reset between steps, so reaching 100
                // takes 3000 ms. Any other nextState advances one step per update.
                if (this.stateFrames >= this.loadProgress * 30 || this.nextState != 0) {
                    switch (this.nextState) {
                        case 0:
                            this.loadScreenData(this.loadProgress);
                            break;
                        case 2:
                            this.showListMenu(this.loadProgress, 2);
                            break;
                        case 3:
                            this.showListMenu(this.loadProgress, 3);
                            break;
                        case 4:
                            this.showListMenu(this.loadProgress, 4);
                            break;
                        case 5:
                            this.onLoadDone(this.loadProgress);
                            break;
                        case 6:
                            this.onLoadStep(this.loadProgress);
                            break;
                        case 7:
                            this.handleCue(this.loadProgress);
                            break;
                        case 8:
                            this.loadCueImage(this.loadProgress);
                    }

                    if (this.loadProgress >= 100) {
                        this.loadProgress = 100;
                        this.screenState = this.nextState;
                        this.stateFrames = 0;
                    } else {
                        this.loadProgress += 10;
                    }
                }
                break;
            case 5:
                this.onDrawTick(deltaTime);
                break;
            case 6:
                this.scrollShirtStrip(deltaTime);
                break;
            case 7:
                this.onWaitTick(deltaTime);
                break;
            case 8:
                this.onSettleTick(deltaTime);
        }

    }

    public void onSettleTick(int deltaTime) {
    }

    public void onDrawTick(int deltaTime) {
    }

    public void onWaitTick(int deltaTime) {
    }


    public void checkSwitchPlayer() {
        boolean teammateHasBall = this.ballHeld && this.isHomeTeam(this.ballHolder) && this.playerIndex != this.ballHolder;
        boolean controlledDown = !this.isAlive(this.playerIndex);
        boolean keeperWithoutBall = this.getTeamSlot(this.playerIndex) == 0 && !this.hasBall(this.playerIndex);
        boolean shouldAutoSwap = false;
        int nearestPlayer = this.playerIndex;
        int minDistance = this.ballDistance(this.playerIndex) - 32;
        if (this.autoSwitchDelay == 0) {
            int slot;
            for (slot = 0; slot < 4; ++slot) {
                if (slot != this.playerIndex && this.isAlive(slot) && this.ballDistance(slot) < minDistance) {
                    minDistance = this.ballDistance(slot);
                    nearestPlayer = slot;
                }
            }

            if (this.ballDistance(this.playerIndex) > 48 && nearestPlayer != this.playerIndex) {
                shouldAutoSwap = true;
            }
        }

        if (controlledDown || keeperWithoutBall || shouldAutoSwap || teammateHasBall) {
            this.switchPlayer(true);
        }

    }

    public void switchPlayer(boolean forceSwitch) {
        int nextSelection = this.playerIndex;
        int minDistance = 1000000;
        if (!forceSwitch && this.ballHeld && this.ballHolder == this.playerIndex) {
            nextSelection = this.ballHolder;
        } else if (forceSwitch && this.ballHeld && this.isHomeTeam(this.ballHolder)) {
            nextSelection = this.ballHolder;
        } else {
            for (int slot = 1; slot < 4; ++slot) {
                if ((slot != this.playerIndex || forceSwitch) && this.isAlive(slot) && (this.ballDistance(slot) < minDistance || !this.isAlive(nextSelection))) {
                    nextSelection = slot;
                    minDistance = this.ballDistance(slot);
                }
            }
        }

        this.zeroKeyReleased = false;
        // No change of selection while screenState is 2. zeroKeyReleased is still cleared above.
        if (this.screenState != 2 && nextSelection != this.playerIndex) {
            // Cleared so checkBallContact re-runs selectPlayerSlot when this slot next takes the
            // ball.
            this.initialized = false;
            this.playerIndex = nextSelection;
            if (this.hasBall(this.playerIndex)) {
                this.selectPlayerSlot(this.playerIndex);
                if (this.getTeamSlot(this.ballHolder) == 0) {
                    this.targetVelocityX[this.ballHolder] = 0;
                    this.targetVelocityY[this.ballHolder] = 0;
                    this.velocityX[this.ballHolder] = 0;
                    this.velocityY[this.ballHolder] = 0;
                    this.wantedDir[this.ballHolder] = 0;
                }
            } else {
                this.moveTo(this.playerIndex, this.getBallCenterX(), this.getBallCenterY());
                this.steerUnit(this.playerIndex, 200);
                this.updateFacing(this.playerIndex, 200);
                this.clearInput(this.playerIndex);
                if (this.getTeamSlot(this.ballHolder) == 0) {
                    this.targetVelocityX[this.playerIndex] = 0;
                    this.targetVelocityY[this.playerIndex] = 0;
                    this.velocityX[this.playerIndex] = 0;
                    this.velocityY[this.playerIndex] = 0;
                }
            }
        }

    }

    public void selectPlayerSlot(int slot) {
        this.clearInput(slot);
        this.upPressed[slot] = true;
        this.updateFacing(slot, 200);
        this.clearInput(slot);
    }

    public void spawnPickups(int timeDelta) {
        if (timeDelta == 0) {
            timeDelta = 1;
        }

        int spawnThreshold = 50000 / timeDelta;
        for (int target = 0; target < MAX_PICKUPS; ++target) {
            if (!this.pickupActive[target] && this.randomInt(spawnThreshold) == 0) {
                boolean foundSafeSpawn = false;

                while (!foundSafeSpawn) {
                    foundSafeSpawn = true;
                    this.pickupX[target] = 32 + this.randomInt(192);
                    this.pickupY[target] = 96 + this.randomInt(352);
                    this.pickupActive[target] = true;

                    for (int unit = 0; unit < 8 && foundSafeSpawn; ++unit) {
                        if (this.approxDistance(this.centerX(unit) - this.pickupX[target], this.centerY(unit) - this.pickupY[target]) < 32) {
                            foundSafeSpawn = false;
                        }
                    }
                }
            }
        }

    }

    public int findDisabledSlot() {
        int selectedSlot = -1;
        for (int slot = 0; slot < 8; ++slot) {
            if (!this.isAlive(slot) && this.onPitch[slot]) {
                selectedSlot = slot;
                slot = 8;
            }
        }
        return selectedSlot;
    }

    public void updateCooldowns(int deltaTime) {
        for (int slot = 0; slot < 2; ++slot) {
            if (this.eventTimer[slot] > 0) {
                this.eventTimer[slot] -= deltaTime;
                if (this.eventTimer[slot] < 0) {
                    this.eventTimer[slot] = 0;
                }
            }
        }
    }

    public void updateMatch(int deltaTime) {
        this.updateCooldowns(deltaTime);
        this.knockoutTimer = this.decayTowardZero(this.knockoutTimer, deltaTime);
        if (this.goalResult != 0) {
            // Wraps every 4000 ms, and only advances while goalResult is non-zero.
            this.bannerClock = (this.bannerClock + deltaTime) % 4000;
        }

        if (this.zeroKeyReleased) {
            this.switchPlayer(false);
        }

        if (this.gameState != 6 && this.findDisabledSlot() != -1) {
            this.startCharge(this.findDisabledSlot());
            this.setMatchState(6);
        }

        if (this.goalResult == 0 && this.gameState == 0) {
            this.spawnPickups(deltaTime);
            this.clockMillis += deltaTime;

            // Converts elapsed ms into whole clock seconds and keeps the remainder in clockMillis. At
            // 0:00 the clock stops instead of going negative.
            while (this.clockMillis >= 1000) {
                if (this.minutes > 0 || this.seconds > 0) {
                    --this.seconds;
                    this.footerHoldTime = 0;
                }

                this.clockMillis -= 1000;
            }

            while (this.seconds < 0) {
                if (this.minutes > 0) {
                    --this.minutes;
                    this.footerHoldTime = 0;
                }

                this.seconds += 60;
            }

            if (this.seconds == 0 && this.minutes == 0) {
                SoundManager.playHorn();
                if (this.matchHalf == 0) {
                    this.setMatchState(4);
                } else {
                    if (this.scores[0] > this.scores[1]) {
                        this.homeWon = true;
                        this.awayWon = false;
                    } else if (this.scores[0] < this.scores[1]) {
                        this.homeWon = false;
                        this.awayWon = true;
                    }

                    if (this.homeWon != this.awayWon) {
                        this.setMatchState(5);
                    } else {
                        int selectedIndex = 0;
                        int slot = 0;
                        int awaySlot = 4;
                        int homeHealthSum = 0;
                        int awayHealthSum = 0;

                        for (int teamSlot = 0; teamSlot < 4; ++teamSlot) {
                            if (this.isAlive(teamSlot)) {
                                homeHealthSum += this.health[teamSlot];
                            }

                            if (this.isAlive(teamSlot + 4)) {
                                awayHealthSum += this.health[teamSlot + 4];
                            }
                        }

                        // Divides by 4 whatever the number of active slots, then clamps to at
                        // least 1. For example, two active home slots with health 40 and 60 give 25.
                        int avgHomeHealth = homeHealthSum / 4;
                        int avgAwayHealth = awayHealthSum / 4;
                        if (avgHomeHealth < 1) {
                            avgHomeHealth = 1;
                        }

                        if (avgAwayHealth < 1) {
                            avgAwayHealth = 1;
                        }

                        this.duelCount = 0;

                        // Fills duelPlayers alternately with the next active home slot and the
                        // next active away slot. Pairing stops as soon as either team runs out. A
                        // leftover single entry is written but not counted in duelCount.
                        for (int battlePairs = 0; battlePairs < 4; ++battlePairs) {
                            while (slot < 4 && !this.isAlive(slot)) {
                                ++slot;
                            }

                            if (slot < 4) {
                                this.duelPlayers[selectedIndex] = slot;
                                this.health[slot] = avgHomeHealth;
                                ++selectedIndex;
                            }

                            while (awaySlot < 8 && !this.isAlive(awaySlot)) {
                                ++awaySlot;
                            }

                            if (awaySlot < 8) {
                                this.duelPlayers[selectedIndex] = awaySlot;
                                this.health[awaySlot] = avgAwayHealth;
                                ++selectedIndex;
                            }

                            if (slot >= 4 || awaySlot >= 8) {
                                battlePairs = 4;
                            } else {
                                this.duelCount += 2;
                                ++slot;
                                ++awaySlot;
                            }
                        }

                        this.setMatchState(STATE_DUEL_LINEUP);
                    }
                }
            }
        }

        if (this.gameState == 6) {
            this.updateCharge(deltaTime);
        }

        if (this.stateTime < 20000) {
            this.stateTime += deltaTime;
            if (this.stateTime > 20000) {
                this.stateTime = 20000;
            }
        }

        // Cleared before physics each frame, so contactTime only keeps growing while a slot is
        // flagged again in every frame.
        for (int slot = 0; slot < 8; ++slot) {
            this.touching[slot] = false;
        }

        if (this.gameState != STATE_DUEL) {
            this.updatePhysics(deltaTime);
        }

        if (this.gameState != 3 && this.gameState != STATE_DUEL) {
            if (!this.started) {
                System.out.println("playerAI + playerUpdate");
                this.started = true;
            }

            for (int slot = 0; slot < 8; ++slot) {
                if (this.isAlive(slot)) {
                    // The controlled slot is only steered. Other slots act only when their hold
                    // ticks, cooldown and attackTimer are all zero.
                    if (this.playerIndex == slot && !this.isInputBlocked()) {
                        this.updateFacing(slot, deltaTime);
                    } else if (this.aiWaitTimer[slot] == 0 && this.stunTimer[slot] == 0 && this.isAlive(slot) && this.attackTimer[slot] == 0) {
                        this.updateFacing(slot, deltaTime);
                        this.updateUnit(slot, deltaTime);
                        if (this.getTeamSlot(slot) != 0) {
                            // After acting, an outfield slot (team slot not 0) waits a random time that
                            // scales with its team's teamReactionDelay value.
                            this.aiWaitTimer[slot] = this.randomInt(2 * this.teamReactionDelay[this.getTeam(slot)]);
                        }
                    }

                    if (this.gameState != 3 && this.gameState != STATE_DUEL) {
                        this.updatePlayer(slot, deltaTime);
                    }
                }
            }
        }

        for (int slot = 0; slot < 8; ++slot) {
            this.playerLastX[slot] = this.getPlayerX(slot);
            this.playerLastY[slot] = this.getPlayerY(slot);
            if (this.touching[slot]) {
                this.contactTime[slot] += deltaTime;
                if (this.contactTime[slot] > 10000) {
                    this.contactTime[slot] = 10000;
                }
            } else {
                this.contactTime[slot] = 0;
            }
        }

        this.updateScroll(deltaTime);
        this.updateTeamTactics();
        if (this.gameState == STATE_DUEL_LINEUP && this.stateTime > 4000) {
            this.setMatchState(STATE_DUEL);
            this.placeDuelUnits();
        }
    }

    public void checkBallContact(int deltaTime) {
        int slot;
        if (this.goalResult == 0) {
            // The ball carrier is skipped, and so is any slot with a running cooldown.
            for (slot = 0; slot < 8; ++slot) {
                if ((!this.ballHeld || this.ballHolder != slot) && this.isAlive(slot) && this.stunTimer[slot] == 0) {
                    if (this.canTakeBall(slot)) {
                        if (this.getTeamSlot(slot) == 0) {
                            // The keeper (team slot 0) taking the ball sets 4000 for both holdGuardTimer and
                            // protectTimer. Otherwise only holdGuardTimer is set, to 2000.
                            this.holdGuardTimer[slot] = 4000;
                            this.protectTimer[slot] = 4000;
                        } else {
                            this.holdGuardTimer[slot] = 2000;
                        }

                        this.chargeTime = 0;
                        this.ballHolder = slot;
                        this.ballHeld = true;
                        this.regrabTimer = 0;
                        this.cooldown = 0;
                        if (this.ballHolder == this.playerIndex && !this.initialized) {
                            this.selectPlayerSlot(this.playerIndex);
                            if (this.getTeamSlot(this.playerIndex) == 0) {
                                this.targetVelocityX[this.playerIndex] = 0;
                                this.targetVelocityY[this.playerIndex] = 0;
                            }
                        }

                        if (this.getTeamSlot(slot) == 0) {
                            this.cooldown = 0;
                        }
                    } else if (this.canTouchBall(slot)) {
                        int absSpeedX = this.absValue(this.ballSpeedX);
                        int absSpeedY = this.absValue(this.ballSpeedY);
                        // deflection is added as a sideways component to the halved motion.
                        // Integer division truncates: ballSpeedX 100, ballSpeedY 20, deflection
                        // 2 gives 50 and 10 + 2*50/2 = 60.
                        int deflection = this.randomInt(5) - 2;
                        this.cooldown -= 400;
                        if (this.cooldown < 0) {
                            this.cooldown = 0;
                        }

                        if (absSpeedX > absSpeedY) {
                            this.ballSpeedX /= 2;
                            this.ballSpeedY /= 2;
                            this.ballSpeedY += deflection * this.ballSpeedX / 2;
                        } else {
                            this.ballSpeedX /= 2;
                            this.ballSpeedY /= 2;
                            this.ballSpeedX += deflection * this.ballSpeedY / 2;
                        }

                        if (deflection != 0) {
                            this.curlX = 0;
                            this.curlY = 0;
                        }

                        if (this.cooldown > 400) {
                            this.applyDamage(slot, 10);
                        }
                    }
                }
            }
        }

    }

    public void updateTeamTactics() {
        for (int team = 0; team < 2; ++team) {
            if (this.ballHeld) {
                if (this.getTeam(this.ballHolder) == team && (this.getBallCenterY() < 384 && team == 0 || this.getBallCenterY() > 160 && team == 1)) {
                    this.teamTactic[team] = 2;
                } else {
                    this.teamTactic[team] = 1;
                }
            }
        }

    }

    public void updateCharge(int deltaTime) {
        // Half the gap between the two sprites' widths and playerWidth, converted to 1/128 px so
        // it can be added to charge.
        int offset = (this.getSpriteWidth(10) / 2 + this.getSpriteWidth(11) - this.playerWidth) / 2 << 7;
        if (this.chargeDelay != 0 && this.charge + offset > this.playerXFixed[this.chargeIndex]) {
            this.chargeDelay -= deltaTime;
            if (this.chargeDelay < 0) {
                this.chargeDelay = 0;
            }
        } else {
            this.charge += (CHARGE_SPEED * deltaTime << 7) / 600;
            if (this.chargeDelay == 0 && this.charge + offset >= this.playerXFixed[this.chargeIndex]) {
                this.playerXFixed[this.chargeIndex] = this.charge + offset;
                this.playerYFixed[this.chargeIndex] = this.cameraShift - 7 * (this.getSpriteHeight(10) / 10 << 7);
            }
        }

        if (this.charge >> 7 >= 256) {
            this.handleDefeat();
        }

    }

    public void handleDefeat() {
        this.getTeam(this.chargeIndex);
        this.onPitch[this.chargeIndex] = false;
        if (this.findDisabledSlot() != -1) {
            this.startCharge(this.findDisabledSlot());
            this.setMatchState(6);
        } else if (this.homeWon || this.awayWon) {
            this.setMatchState(5);
        } else {
            this.setMatchState(3);
            this.resetGame(0);
        }

        int awayCount = this.countAlive(1);
        int homeCount = this.countAlive(0);

        for (int slot = 0; slot < 4; ++slot) {
            if (this.onPitch[slot]) {
                ++homeCount;
            }

            if (this.onPitch[slot + 4]) {
                ++awayCount;
            }
        }

        if (awayCount == 0 || homeCount == 0) {
            if (awayCount == 0 && homeCount > 0) {
                this.homeWon = true;
                this.awayWon = false;
            } else if (awayCount > 0 && homeCount == 0) {
                this.homeWon = false;
                this.awayWon = true;
            }

            this.setMatchState(5);
        }

    }

    public int countTeamPlayers(int team) {
        int count = 0;

        for (int slot = 1; slot < 4; ++slot) {
            if (this.isAlive(slot + team * 4)) {
                ++count;
            }
        }

        return count;
    }

	public int countAlive(int team) {
		int aliveCount = 0;
		for (int i = 0; i < 4; i++) {
			if (isAlive(i + team * 4)) {
				aliveCount++;
			}
		}
		return aliveCount;
	}

	public int pickFormationRole(int playerNumber) {
		int tactic = teamTactic[getTeam(playerNumber)];
		int activeOutfield = countTeamPlayers(getTeam(playerNumber));
		int partnersBefore = 0;
		for (int i = 1; i < playerNumber % 4; i++) {
			if (isAlive(i + getTeam(playerNumber) * 4)) {
				partnersBefore++;
			}
		}
		if (getTeamSlot(playerNumber) == 0) {
			if (activeOutfield == 0) {
				if (tactic == 2) {
					return 3;
				} else {
					if (tactic == 1) {
						return 6;
					} else {
						return 9;
					}
				}
			}
			return 0;
		}
		if (tactic == 1) {
			switch (partnersBefore) {
			case 0:
				if (randomInt(2) == 0) {
					return 6;
				}
				return 4;
			case 1:
				if (randomInt(2) == 0) {
					return 6;
				}
				return 5;
			case 2:
				return 9;
			}
		} else {
			if (tactic == 2) {
				switch (partnersBefore) {
				case 0:
					if (activeOutfield > 1) {
						return 1;
					}
					return 3;
				case 1:
					return 2;
				case 2:
					return 9;
				}
			} else {
				if (tactic == 0) {
					switch (partnersBefore) {
					case 0:
						if (activeOutfield > 1) {
							return 7;
						}
						return 9;
					case 1:
						return 8;
					case 2:
						return 6;
					}
				}
			}
		}
		return 0;
	}

	// AI movement for one computer-controlled unit
	public void updateUnit(int unit, int deltaTime) {
		int level = deltaTime;
		int teamDelay = teamReactionDelay[getTeam(unit)];
		if (level < teamDelay) {
			level = teamDelay;
		}
		countTeamPlayers(getTeam(unit));
		int role = pickFormationRole(unit);
		// level is at least the team's teamReactionDelay value and must be nonzero for these divisions. For
		// example, with opponentLevel 0 and level 5, a pass is considered with odds of 1 in 20000 /
		// 4 / 5 = 1000.
		int chance = 6000 / level;
		boolean pass = (randomInt(20000 / (opponentLevel + 4) / level) == 0);
		boolean shoot = (randomInt(chance) == 0);
		boolean gkPass = (randomInt(2 * chance) == 0);
		if (gameState != 3) {
			if (gameState == STATE_DUEL_LINEUP) {
				int dy = getPlayerY(unit) - getPlayerY(duelPlayers[0]);
				if (absValue(dy) < playerHeight && unit != duelPlayers[0] && unit != duelPlayers[1]) {
					int tgtY = playerYFixed[unit] + (dy << 7);
					moveTo(unit, playerXFixed[unit], tgtY);
					steerUnit(unit, deltaTime);
				} else {
					clearInput(unit);
					targetVelocityX[unit] = 0;
					targetVelocityY[unit] = 0;
				}
			} else if (gameState == 6) {
				int dy = getPlayerY(unit) - (cameraShift >> 7);
				if (absValue(dy) < playerHeight) {
					int tgtY = playerYFixed[unit] + (dy << 7);
					moveTo(unit, playerXFixed[unit], tgtY);
					steerUnit(unit, deltaTime);
				} else {
					clearInput(unit);
					targetVelocityX[unit] = 0;
					targetVelocityY[unit] = 0;
				}
			} else if (goalResult == 0 && gameState != 4 && gameState != 5) {
				if (role != 0) {
					if (isAwayTeam(unit) && hasBall(unit)) {
						int passTarget = findBestPass(unit);
						if (passTarget != -1 && getTeamSlot(passTarget) != 0 && getTeam(passTarget) == getTeam(unit) && pass
								&& estimateDistance(unit, passTarget) < 128) {
							chargeTime = 0;
							throwState[unit] = 2;
						}
						int aimX = 128;
						int aimY = 512;
						setMoveTarget(unit, aimX, aimY);
						steerUnit(unit, deltaTime);
						if (throwState[unit] == 1 && stateTime > 5000) {
							if (chargeTime == 1200 && isInDirection(unit, wantedDir[unit], aimX, aimY)) {
								throwState[unit] = 2;
							}
						} else if (throwState[unit] == 0 && stateTime > 4000) {
							int goalDistance = distanceScore(unit);
							if (goalDistance < 128 || shoot && goalDistance < 160) {
								throwState[unit] = 1;
							}
						}
					} else if (isClosestToBall(unit) && !hasBall(unit)
							&& (!ballHeld || holdGuardTimer[ballHolder] == 0 || getTeamSlot(ballHolder) != 0)) {
						int dist = ballDistance(unit);
						int ballCenterX = getBallCenterX();
						int ballCenterY = getBallCenterY();
						if (dist > 64) {
							dist = 64;
						}
						// The lead distance grows with opponentLevel and with the ball distance,
						// capped at 64. For example, opponentLevel 3, playerWidth 24 and dist 64
						// give 3 * 24 * 64 / 32 / 2 / 6 = 12.
						int lead = opponentLevel * playerWidth * dist / 32 / 2 / 6;
						int targetX, targetY;
						if (ballHeld) {
							if (lead > 2 * playerWidth / 3) {
								lead = 2 * playerWidth / 3;
							}
							targetX = ballCenterX + getDirectionX(facingDir[ballHolder]) * lead / 1024;
							targetY = ballCenterY + getDirectionY(facingDir[ballHolder]) * lead / 1024;
						} else {
							targetX = ballCenterX + getFlightSpeedX() * lead / 1024;
							targetY = ballCenterY + getFlightSpeedY() * lead / 1024;
						}
						moveTo(unit, targetX, targetY);
						steerUnit(unit, deltaTime);
					} else if (!isAtTarget(unit) && contactTime[unit] <= 1200) {
						int targetIndex = findPickupIndex(unit);
						if (targetIndex != -1 && (targetIndex < 2 || health[unit] < maxHealth[unit])) {
							moveTo(unit, pickupX[targetIndex], pickupY[targetIndex]);
						}
						steerUnit(unit, deltaTime);
					} else {
						int targetX = getRoleX(unit, role) + (randomInt(5) - 2) * 32;
						int targetY;
						if (role != 5 && role != 6 && role != 4) {
							targetY = randomInt(3) - 1;
						} else if (isHomeTeam(unit)) {
							targetY = -randomInt(2);
						} else {
							targetY = randomInt(2);
						}
						moveTo(unit, targetX, getRoleY(unit, role) + targetY * 32);
					}
				} else if (hasBall(unit)) {
					if (throwState[unit] == 1) {
						wantedDir[unit] = 4;
						if (chargeTime > 800) {
							throwState[unit] = 2;
						}
					} else {
						int passTarget = findBestPass(unit);
						if (passTarget != -1 && getTeam(passTarget) == getTeam(unit) && estimateDistance(unit, passTarget) < 96
								&& randomInt(5) == 0) {
							chargeTime = 0;
							throwState[unit] = 2;
						} else {
							boolean rush = (randomInt((4 + opponentLevel) * 100 / deltaTime) == 0);
							if ((protectTimer[unit] == 0 || rush) && throwState[unit] == 0) {
								throwState[unit] = 1;
							}
						}
					}
					clearDirections(unit);
					targetVelocityX[unit] = 0;
					targetVelocityY[unit] = 0;
				} else if (isNear(unit) && !hasBall(unit)) {
					int dist = ballDistance(unit);
					int bounces = opponentLevel;
					int ballCenterX = getBallCenterX();
					int ballCenterY = getBallCenterY();
					if (opponentLevel < 6) {
						bounces = opponentLevel + randomInt(6 - opponentLevel + 1);
					}
					if (dist > 64) {
						dist = 64;
					}
					int lead;
					if (isAwayTeam(unit)) {
						lead = (2 + bounces) * dist / 8;
					} else {
						lead = dist / 2;
					}
					int targetX, targetY;
					if (ballHeld) {
						if (lead > 2 * playerWidth / 3) {
							lead = 2 * playerWidth / 3;
						}
						targetX = ballCenterX + getDirectionX(facingDir[ballHolder]) * lead / 1024;
						targetY = ballCenterY + getDirectionY(facingDir[ballHolder]) * lead / 1024;
					} else {
						targetX = ballCenterX + getFlightSpeedX() * lead / 1024;
						targetY = ballCenterY + getFlightSpeedY() * lead / 1024;
					}
					if (isInDirection(unit, wantedDir[unit], targetX, targetY)
							&& ballDistance(unit) < 42
							&& (!ballHeld || getTeam(ballHolder) != getTeam(unit))) {
						attackPressed[unit] = true;
					}
					moveTo(unit, targetX, targetY);
					steerUnit(unit, deltaTime);
				} else {
					int alignX = getBallCenterX() - 128;
					int dy = absValue(getBallCenterY() - getRoleY(unit, 0));
					int alignStop = 21;
					int stopX = getRoleX(unit, 0);
					int stopY = getRoleY(unit, 0);
					if (dy != 0) {
						alignX = 32 * alignX / dy / 3;
					}
					if (alignX > alignStop) {
						alignX = alignStop;
					} else if (alignX < -alignStop) {
						alignX = -alignStop;
					}
					moveTo(unit, stopX + alignX, stopY);
					steerUnit(unit, deltaTime);
					if (isAtTarget(unit)) {
						clearDirections(unit);
						targetVelocityX[unit] = 0;
						targetVelocityY[unit] = 0;
						if (isHomeTeam(unit)) {
							wantedDir[unit] = 0;
						} else {
							wantedDir[unit] = 4;
						}
					}
				}
			} else {
				clearInput(unit);
				targetVelocityX[unit] = 0;
				targetVelocityY[unit] = 0;
			}
		}
	}

	public boolean isNear(int unit) {
		int dx = getRoleX(unit, 0) + playerWidth / 2 - getBallCenterX();
		int dy = getRoleY(unit, 0) + playerHeight / 2 - getBallCenterY();
		return approxDistance(dx, 3 * dy / 2) < 96;
	}

	public int distanceScore(int playerNumber) {
		int maxDist = 512 - 96;
		int dx = centerX(playerNumber) - 128;
		int dy = centerY(playerNumber) - 64;
		if (isAwayTeam(playerNumber)) {
			dy = centerY(playerNumber) - 480;
		}
		int dist = approxDistance(dx, dy);
		if (dist > maxDist) {
			dist = maxDist;
		}
		return (64 * 2) * dist / maxDist;
	}

	public int sinDegrees(int degrees) {
		degrees = (degrees + 720) % 360;
		int sine = 0;
		if (degrees < 90) {
			sine = sinTable[degrees];
		} else if (degrees < 180) {
			sine = sinTable[180 - degrees];
		} else if (degrees < 270) {
			sine = -sinTable[degrees - 180];
		} else {
			sine = -sinTable[360 - degrees];
		}
		return sine;
	}

	public boolean hasBall(int player) {
		if (ballHeld && ballHolder == player) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isClosestToBall(int playerNumber) {
		boolean leader = true;
		int start = 0;
		int dist = ballDistance(playerNumber);
		if (isAwayTeam(playerNumber)) {
			start = 4;
		}
		for (int i = start; i < start + 4 && leader; i++) {
			if (i != playerNumber && isAlive(i)) {
				if (ballDistance(i) < dist && stunTimer[i] == 0) {
					leader = false;
				}
			}
		}
		return leader;
	}

	public boolean isAtTarget(int playerNumber) {
		int tolerance = 384 * 2;
		int distX = absValue(moveTargetX[playerNumber] - playerXFixed[playerNumber]);
		if (absValue(moveTargetY[playerNumber] - playerYFixed[playerNumber]) < tolerance && distX < tolerance) {
			return true;
		}
		return false;
	}

	public void steerUnit(int unit, int deltaTime) {
		int level = deltaTime;
		int teamDelay = teamReactionDelay[getTeam(unit)];
		if (level < teamDelay) {
			level = teamDelay;
		}
		int deadZone = 512;
		int dx = absValue(moveTargetX[unit] - playerXFixed[unit]);
		int dy = absValue(moveTargetY[unit] - playerYFixed[unit]);

		// For unit 0, this rate is replaced below by one based on deltaTime alone.
		int tackleOdds = (opponentLevel < 2) ? (12000 - opponentLevel * 1000) / level
				: (8000 - opponentLevel * 1000) / level;
		boolean tackleRoll = (randomInt(tackleOdds) == 0);
		if (unit == 0) {
			tackleRoll = (randomInt(4000 / deltaTime) == 0);
		}
		clearDirections(unit);
		if (dx > deadZone) {
			if (moveTargetX[unit] < playerXFixed[unit]) {
				leftPressed[unit] = true;
			} else {
				if (moveTargetX[unit] > playerXFixed[unit]) {
					rightPressed[unit] = true;
				}
			}
		}
		if (dy > deadZone) {
			if (moveTargetY[unit] < playerYFixed[unit]) {
				upPressed[unit] = true;
			} else {
				if (moveTargetY[unit] > playerYFixed[unit]) {
					downPressed[unit] = true;
				}
			}
		}
		// up to three tries to turn away from a nearby unit
		boolean placed = false;
		int tries = 0;
		while (!placed && tries < 3) {
			tries++;
			int blocker = findNearestAhead(unit);
			if (blocker == -1 || estimateDistance(unit, blocker) >= 32) {
				placed = true;
			} else {
				if ((isAwayTeam(unit) || getTeamSlot(unit) == 0)
						&& !hasBall(unit)
						&& attackTimer[unit] == 0
						&& getTeam(blocker) != getTeam(unit) && tackleRoll) {
					attackPressed[unit] = true;
					blocker = -1;
					placed = true;
				}
				if (blocker != -1) {
					wantedDir[unit] = (wantedDir[unit] + 1) % 8;
				}
			}
		}

		if (tries > 1) {
			setDirection(unit, wantedDir[unit]);
		}
	}

	public void moveTo(int unit, int x, int y) {
		setMoveTarget(unit, x, y);
		clampMoveTarget(unit);
	}

	public void setMoveTarget(int unit, int x, int y) {
		int left = x - playerWidth / 2;
		int top = y - 3 * playerHeight / 4;
		moveTargetX[unit] = left << 7;
		moveTargetY[unit] = top << 7;
		// clamp when the unit leaves the allowed strip
		if (getPlayerX(unit) > 160 || getPlayerX(unit) + playerWidth < 96) {
			clampMoveTarget(unit);
		}
	}

	public void updateParticles(int elapsed) {
		for (int i = 0; i < 64; i++) {
			if (activeParticles[i]) {
				particleX[i] += elapsed * particleVelocityX[i] / 1000;
				particleY[i] += elapsed * particleVelocityY[i] / 1000;
				particleVelocityY[i] += 5 * elapsed / 2;
				if (particleVelocityY[i] > 2000) {
					activeParticles[i] = false;
				}
			}
		}
	}

	public void updateDuelPair(int elapsed, int entry) {
		int unit = duelPlayers[entry];
		knockoutTimer = decayTowardZero(knockoutTimer, elapsed);
		int opponent = -1;
		// The opponent is the neighboring entry of duelPlayers on the facing side, so entry + 1
		// or entry - 1 must be a valid index.
		if (isHomeTeam(unit)) {
			opponent = duelPlayers[entry + 1];
		} else {
			opponent = duelPlayers[entry - 1];
		}

		updateCooldowns(elapsed);
		updateParticles(elapsed);
		updateScroll(elapsed);

		if (duelPhase == 1) {
			resolveCombat(elapsed, unit, opponent);
		} else if (duelPhase == 2) {
			updateDying(elapsed, unit, opponent);
		}
	}

	public void resolveCombat(int elapsed, int unit, int opponent) {
		hitFlashTimer[unit] = decayTowardZero(hitFlashTimer[unit], elapsed);

		// duelCharge[unit] acts as a charge clock: 0 is idle, 500 to 2000 is charging, and 499 marks a
		// released strike that then decays toward zero. Holding the charge to 2000 fires the full
		// strength of 34 on its own.
		if (duelFireHeld[unit] && duelCharge[unit] < 2000 && duelCharge[unit] >= 500) {
			duelCharge[unit] += elapsed;
			if (duelCharge[unit] >= 2000) {
				attackDamage[unit] = 34;
				duelCharge[unit] = 499;
				duelFireHeld[unit] = false;
			}
		} else if (duelFireHeld[unit] && duelCharge[unit] == 0) {
			duelCharge[unit] = 500;
		} else if (!duelFireHeld[unit] && duelCharge[unit] >= 500) {
			// strength grows with the time spent above 500
			attackDamage[unit] = 6 + 28 * (duelCharge[unit] - 500) * (duelCharge[unit] - 500) / 1500 / 1500;
			duelCharge[unit] = 499;
		} else {
			if (duelCharge[unit] >= 250 && duelCharge[unit] - elapsed < 250) {
				int damage = attackDamage[unit];
				if (duelLeftHeld[opponent] && duelCharge[opponent] == 0) {
					damage = 4;
				} else {
					spawnHitParticles(unit, opponent, damage);
				}
				if (health[opponent] > 0 && health[unit] > 0) {
					if (opponent == duelPlayers[0] || opponent == duelPlayers[1]) {
						health[opponent] -= damage;
					}
					if (unit == duelPlayers[0]) {
						if (!isAlive(opponent)) {
							addEvent(68, unit);
							hitScore += 100;
						} else if (damage > 12) {
							addEvent(67, unit);
							hitScore += 10;
						} else if (damage > 4) {
							addEvent(69, unit);
							hitScore += 5;
						}
					}
					SoundManager.playHit();
				}

				if (health[opponent] <= 0) {
					health[opponent] = 0;
					velocityY[opponent] = 1500;
					velocityX[opponent] = 1000;
					if (isHomeTeam(opponent)) {
						velocityX[opponent] = -velocityX[opponent];
					}
				}
			}

			duelCharge[unit] = decayTowardZero(duelCharge[unit], elapsed);
		}
		updateDuelAi(elapsed, unit, opponent);
	}

	public void updateDuelClock(int elapsed) {
		if (roundTimer < 20000 && duelPhase == 1) {
			// The round clock holds still in the state where matchHalf is 1 and the match clock
			// reads zero.
			if (matchHalf != 1 || minutes != 0 || seconds != 0) {
				roundTimer += elapsed;
			}
			if (roundTimer >= 20000) {
				roundTimer = 20000;
				SoundManager.playHorn();
			}
		}
		if (duelTimer < 20000) {
			duelTimer += elapsed;
			if (duelTimer > 20000) {
				duelTimer = 20000;
			}
		}

		// After 5000 in phase 2, the next disabled slot is picked and the match moves to state
		// 6.
		if (duelPhase == 2 && duelTimer > 5000 && findDisabledSlot() != -1) {
			startCharge(findDisabledSlot());
			setMatchState(6);
		}

		// round ends when the timer expires or either selected unit is out
		if (duelPhase == 1 && (roundTimer == 20000 || !isAlive(duelPlayers[0]) || !isAlive(duelPlayers[1]))) {
			if (minutes == 0 && seconds == 0 && matchHalf == 1) {
				if (isAlive(duelPlayers[0])) {
					homeWon = true;
					awayWon = false;
				} else {
					awayWon = true;
					homeWon = false;
				}
			}
			if (!isAlive(duelPlayers[0])) {
				SoundManager.playSilentEffect();
			} else if (!isAlive(duelPlayers[1])) {
				SoundManager.playSilentSignal();
			}
			dialogOpen = false;
			duelPhase = 2;
			duelTimer = 0;
		}
	}

	// random actions for the computer-controlled side
	public void updateDuelAi(int elapsed, int unit, int opponent) {
		if (unit != duelPlayers[0]) {
			if (elapsed == 0) {
				elapsed = 1;
			}
			boolean attackRoll = (randomInt((3000 - opponentLevel * 400) / elapsed) == 0);
			boolean releaseRoll = (randomInt(800 / elapsed) == 0);
			boolean blockRoll = (randomInt((1500 - opponentLevel * 100) / elapsed) == 0);

			if (duelCharge[unit] == 0 && blockRoll && duelCharge[opponent] - 500 > 500) {
				duelLeftHeld[unit] = true;
			} else if (duelLeftHeld[unit] && duelCharge[opponent] > 500 && duelCharge[opponent] - 500 < 500
					|| !duelLeftHeld[unit] || duelCharge[opponent] == 0) {
				duelLeftHeld[unit] = false;
				if (duelCharge[unit] == 0 && attackRoll) {
					if (randomInt(3) < 2) {
						duelCharge[unit] = 499;
						attackDamage[unit] = 6;
					} else {
						duelFireHeld[unit] = true;
					}
				} else if (duelCharge[unit] > 0 && duelCharge[unit] - 500 > 1000 && releaseRoll) {
					duelFireHeld[unit] = false;
				}
			}
		}
	}

	public void updateDying(int elapsed, int unit, int opponent) {
		hitFlashTimer[unit] = decayTowardZero(hitFlashTimer[unit], elapsed);
		duelCharge[unit] = decayTowardZero(duelCharge[unit], elapsed);
		if (!isAlive(unit)) {
			if (velocityY[unit] > 0 || liftHeight[unit] > 0) {
				playerXFixed[unit] += elapsed * velocityX[unit] / 400;
				liftHeight[unit] += elapsed * velocityY[unit] / 400;
				if (liftHeight[unit] > 0) {
					velocityY[unit] -= 3 * elapsed;
				}
			}
			if (liftHeight[unit] < 0) {
				velocityX[unit] = 0;
				velocityY[unit] = 0;
				liftHeight[unit] = 0;
				if (knockoutTimer == 0) {
					knockoutX = getPlayerX(unit) + playerWidth / 2;
					knockoutY = getPlayerY(unit) + 10 * playerHeight / 8;
					knockoutTimer = 8000;
				}
			}
		}
	}

    public void spawnHitParticles(int firstSlot, int victim, int damage) {
        // Particle count grows with damage and is clamped to 3..8 so it fits in the player's 8 slots;
        // for example damage 17 gives 136/34 = 4 and damage 0 gives 3.
        int particleCount = (8 * damage) / 34;

        if (particleCount > 8)
            particleCount = 8;
        else
        if (particleCount < 3)
            particleCount = 3;

        hitFlashTimer[victim] = 300;

        // The firstSlot argument is always overwritten: player victim owns particle slots victim*8 to victim*8+7, so the
        // eight players fill the 64 slots that placeDuelUnits clears and groups never overlap.
        firstSlot = (victim * 8 * 8) / 8;

        int endSlot = firstSlot + particleCount;
        
        for (int particle = firstSlot; particle < endSlot; particle++) {
            particleX[particle] = playerXFixed[victim] + ((playerWidth / 2) << 7);
            particleY[particle] = playerYFixed[victim] + ((playerHeight / 6) << 7);
            // Speed scales with (4 + damage). For damage 17 the base term is 21*1500/30 = 1050 before the
            // random part is added. The sign is flipped for team 0 so the particles move the other
            // way.
            particleVelocityX[particle] = (4 + damage) * (1500 + randomInt(1500)) / 30;

            if (getTeam(victim) == 0)
                particleVelocityX[particle] = -particleVelocityX[particle];

            particleVelocityY[particle] = (-randomInt(2000) + 500);
            activeParticles[particle] = true;
        }
    }

    
    public synchronized void paintContent(Graphics g) {
        switch (screenState) {
            case 0:
                paintGame(g);
                break;

            case 1:
                drawLoadingScreen(g);
                break;

            case 5:
                drawStartScreen(g);
                break;

            case 6:
                drawShirtSelect(g);
                break;

            case 7:
                drawStatsScreen(g);
                break;

            case 8:
                drawMessageScreen(g);
                break;
        }
    }

    public String lookupText(int textId) {
        return midlet.getString(textId);
    }

    public String loadStringResource(int textId) {
        System.out.println((new StringBuffer()).append("Try to load stringResource ").append(textId).toString());
        
        return GameMIDlet.getExtraString(textId);
    }

    public void drawStartScreen(Graphics g) {


        int i = 0;
        int headerHeight = getHeaderHeight();
        if(!dialogOpen)
        {
            setSmallFont(g);
            beginText(g,i,headerHeight+4,176,208-headerHeight-6, false);
            if(gameMode==0)
            {
                setText(loadStringResource(19),i++%1);
            } else
            {
                setText(loadStringResource(26),2);
                setText(loadStringResource(18),i++%1);
            }
        }
        clipFullScreen(g);
        if(gameMode==0)
            drawPanelWithTitle(g,loadStringResource(12));
        else
            drawPanelWithTitle(g,loadStringResource(11));
        paintText(g);
    }

    public void drawMessageScreen(Graphics g) {

        int headerHeight = getHeaderHeight();
        if(!dialogOpen)
        {
            int textX=0;
            setSmallFont(g);
            beginText(g,textX,headerHeight+4,176,208-headerHeight-6, false);
            setText(loadStringResource(38),2);
        }
        clipFullScreen(g);
        drawPanelWithTitle(g,loadStringResource(37));
        paintText(g);
    }

    public void drawStatsScreen(Graphics g) {

        int headerHeight = getHeaderHeight();
        if(homeWon)
            drawPanelWithTitle(g,loadStringResource(14));
        else
            drawPanelWithTitle(g,loadStringResource(15));
        clipFullScreen(g);
        if(!dialogOpen)
        {
            int rowValue = 0;
            int runningTotal = 0;
            setSmallFont(g);
            beginText(g,0,headerHeight+4,176,208-headerHeight-6, false);
            setText((new StringBuffer()).append("").append(scores[0]).append("-").append(scores[1]).toString(),2);
            for(int row = 0; row < 6; row++)
            {
                // Mode 1 shows rows 1, 2, 3 and 5. Mode 0 also shows row 0, and shows row 4 only
                // when homeWon is set.
                if((gameMode==1&&row!=0&&row!=4) || (gameMode==0&&(row!=4||homeWon)))
                {
                    switch(row)
            {
                case 0:
                    rowValue = previousScore;
                    break;

                case 1:
                    rowValue = goalScore;
                    break;

                case 2:
                    rowValue = bonus;
                    break;

                case 3:
                    rowValue = hitScore;
                    break;

                case 4:
                    if(homeWon)
                    {
                        rowValue = 1000;
                        if(countAlive(1)==0)
                            rowValue += 500;
                    }
                    break;

                case 5:
                    // last row shows the total of the rows above
                    previousScore = runningTotal;
                    rowValue = runningTotal;
                    break;

                default:
                    break;
            }
                    if(row<5)
            runningTotal += rowValue;
                    setText((new StringBuffer()).append(loadStringResource(29+row)).append(": ").append(rowValue).append(loadStringResource(35)).toString(),0);
                }
            }

            if(gameMode==0&&newHighScore)
                setText(loadStringResource(54),3);
            if(gameMode==0&&awayWon)
            {
            setText(loadStringResource(39),2);
            setText(loadStringResource(16),3);
        }
    }
    clipFullScreen(g);
    paintText(g);
}

    public void drawFullImage(Graphics graphics, Image image)
    {
        // The image's top-left corner goes at (0, 0).
        graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public int getHeaderHeight()
    {
        return 34;
    }

    public void drawTitle(Graphics graphics, String title)
    {
        int titleY = getHeaderHeight() / 2 + 2;
        int titleX = 88;
        setMediumFont(graphics);
        drawCenteredText(graphics, title, titleX, titleY, 0);
    }

    public void drawPanelWithTitle(Graphics graphics, String title)
    {
        int x = 0;
        int y = 0;
        int headerHeight = getHeaderHeight();
        int middleHeight = 208 - headerHeight - 6;
        
        clipFullScreen(graphics);
        
        graphics.setColor(255, 255, 128);
        graphics.fillRect(x, y, 175,2);

        for (int i=0; i < headerHeight; i++)
        {
            graphics.setColor(255 - i * 64 / (headerHeight-1), 255 - i * 156 / (headerHeight-1), 0);
            graphics.fillRect(0, i+2, 175, 1);
        }

        graphics.setColor(0, 0, 0);

        graphics.fillRect(0, headerHeight+2, 176, 2);
        graphics.fillRect(175, 0, 1, headerHeight+4);

        
        graphics.setColor(0, 156, 224);
        graphics.fillRect(0, headerHeight+4, 175, middleHeight);

        graphics.setColor(0, 0, 192);
        graphics.fillRect(x, 208 - 2, 176, 2);
        graphics.fillRect(175, headerHeight+4, 1, 208-headerHeight-4);

        for (int i=0;i<3;i++)
        {
            int currentWidth = (3-i) * 176/10/3;
            int currentHeight = middleHeight - 4;
            int currentX = x + 14 +i*176/8 - currentWidth/2;
            int currentY = y + 4+ headerHeight;

            graphics.setColor(0, 208-i*16, 255-i*8);
            graphics.fillRect(currentX,currentY+2,currentWidth,currentHeight);
        }

        drawFullImage(graphics, backImage);
        drawTitle(graphics, title);
    }
    
    public void drawShirtSelect(Graphics graphics)
    {
        int x;
        int y;
        int headerHeight = getHeaderHeight();
        // the shirt icon strip holds 9 frames side by side
        int w = shirtIconImage.getWidth() / 9;
        int h = shirtIconImage.getHeight();
        int vsWidth = vsImage.getWidth(); 
        int vsHeight = vsImage.getHeight();
        
        drawPanelWithTitle(graphics, loadStringResource(10));
        clipFullScreen(graphics);
        
        // The homeShirt shirt is drawn left of the centre line, with the vs image to its right and
        // lower down.
        x = (88 - vsWidth - w) - 4;
        y = headerHeight + ((208 - headerHeight) - vsHeight)/2 - h - 4;
        
        if (x<0) x = 0;
        if (y<headerHeight) y = headerHeight;
        
        drawIconFrame(graphics,x,y,homeShirt);

        clipFullScreen(graphics);
        
        x += w + 2;
        y += h + 2;
        
        graphics.drawImage(vsImage, x,y, Graphics.TOP | Graphics.LEFT);

        x +=vsWidth + 2;
        y +=vsHeight + 2;
        
        graphics.setClip(0,headerHeight+4,176,208-headerHeight-4);
        
        for (int i=0;i<7;i++)
        {         
            int shirtIndex=i;
            int iconX;
            int iconY;
            
            // Icon i sits exactly at (x, y) when shirtScroll equals 1000*i. Each further 1000 of shirtScroll
            // moves it one icon step up and to the left.
            iconX = x - (w+2)*(shirtScroll-1000*i)/1000;
            iconY = y + (h+2)*(shirtScroll-1000*i)/1000;
            
            // The loop draws only 7 of the 8 shirts. Indices at or above the homeShirt shirt are
            // moved up by one to skip it.
            if (homeShirt<=i) shirtIndex++;
            graphics.setClip(0,headerHeight+4,176,208-headerHeight-4);
            drawIconFrame(graphics,iconX,iconY,shirtIndex);
            // Shirts already passed (i < cupStage) get the overlay frame 8 drawn on top.
            if(i<cupStage){
                graphics.setClip(0,headerHeight+4,176,208-headerHeight-4);
                drawIconFrame(graphics,iconX,iconY,8);
            }
            
        }        
        
    }
    public void drawIconFrame(Graphics graphics, int x, int y, int frameIndex){
        int w = shirtIconImage.getWidth() / 9;
        graphics.clipRect(x,y,w,shirtIconImage.getHeight());
        graphics.drawImage(shirtIconImage, x-frameIndex*w, y, Graphics.TOP | Graphics.LEFT);        
    }
    
    public void scrollShirtStrip(int reduction){
        shirtScroll-=reduction;
        // shirtScroll never drops below 1000*cupStage, so scrolling stops with icon number cupStage
        // resting at the anchor position.
        if (shirtScroll<1000*cupStage) shirtScroll = 1000*cupStage;
    }
    
    public void refreshForState(int oldScreen)
    {
        switch(oldScreen)
        {

        case 2:
            showCanvas();
            break;

        case 3:
            showCanvas();
            break;

        case 4:
            showCanvas();
            break;

        default:
            break;
        }
        
    }

    public void changeScreen(int newScreen)
    {
        int oldScreen = screenState;
        stateFrames = 0;
        backgroundDrawn = false;
        dialogOpen = false;
        screenState = 1;
        nextState = newScreen;
        loadProgress = 0;
        
        if(newScreen==5)
        {
            inMatch = true;
            cupSaveFound = false;
        }
        refreshForState(oldScreen);
    }
    
    public void placeDuelUnits()
    {
        // tileWidth comes from loadScreenData case 20, so that case must run before this method.
        // A zero width would divide by zero here.
        int tilesWidth = (176 / tileWidth) * 32;
        int edgeMargin = tilesWidth / 2;
        duelPhase = 0;
        duelTimer = 0;
        roundTimer = 0;

        for(int j = 0; j < 64; j++)
            activeParticles[j] = false;

        for(int j = 0; j < 2; j++)
            eventTimer[j] = 0;

        for(int j = 0; j < 8; j++)
        {
            liftHeight[j] = 0;
            duelLeftHeld[j] = false;
            duelFireHeld[j] = false;
            duelCharge[j] = 0;
            hitFlashTimer[j] = 0;
        }

        // positions are fixed point with 7 fractional bits
        playerIndex = duelPlayers[0];
        playerXFixed[duelPlayers[1]] = playerXFixed[duelPlayers[0]] + ((2 * playerWidth) / 3 << 7);
        playerYFixed[duelPlayers[1]] = playerYFixed[duelPlayers[0]];
        facingDir[duelPlayers[0]] = 2;
        facingDir[duelPlayers[1]] = 6;
        stunTimer[duelPlayers[0]] = 0;
        stunTimer[duelPlayers[1]] = 0;
        
        if(getPlayerX(duelPlayers[0])<edgeMargin)
        {
            playerXFixed[duelPlayers[0]] = edgeMargin << 7;
            playerXFixed[duelPlayers[1]] = playerXFixed[duelPlayers[0]] + ((2 * playerWidth) / 3 << 7);
        }
        
        if(getPlayerX(duelPlayers[1])>256-edgeMargin)
        {
            playerXFixed[duelPlayers[1]] = (256 - edgeMargin) << 7;
            playerXFixed[duelPlayers[0]] = playerXFixed[duelPlayers[1]] - ((2 * playerWidth) / 3 << 7);
        }
        
        if(getPlayerY(duelPlayers[0])<128)
        {
            playerYFixed[duelPlayers[0]] = 16384;
            playerYFixed[duelPlayers[1]] = 16384;
        }
        if(getPlayerY(duelPlayers[0])>352)
        {
            playerYFixed[duelPlayers[0]] = 45056;
            playerYFixed[duelPlayers[1]] = 45056;
        }
        int columnX = (playerXFixed[duelPlayers[0]] - ((3 * playerWidth) << 7));
        int leadY = playerYFixed[duelPlayers[0]];
        
        if(columnX<4096)
        columnX = 4096;

        for(int i = 2; i < duelCount; i+=2)
        {

            int firstUnit = duelPlayers[i];
            int secondUnit = duelPlayers[i + 1];
            int pairX = columnX;
            int pairY = leadY;
            
            // Pairs sit at slots (2,3) and (4,5) of duelPlayers. The pair at slot 4 is placed
            // below the lead pair, and the pair at slot 2 is placed ahead of it and higher up.
            if(i==4)
            {
                playerYFixed[firstUnit] = pairY + ((2 * playerHeight) << 7);
                playerYFixed[secondUnit] = playerYFixed[firstUnit];
                playerXFixed[firstUnit] = pairX + (playerWidth << 7);
                playerXFixed[secondUnit] = playerXFixed[firstUnit] + ((2 * playerWidth) / 3 << 7);
            } else
            {
                if(i==2)
                {
                    pairX += (playerWidth * 4) << 7;
                    pairY -= ((5 * playerHeight) / 4 << 7);
                } else
                {
                    pairX += ((3 * playerWidth) / 2 << 7);
                    pairY -= ((3 * playerHeight) / 4 << 7);
                }
                playerYFixed[firstUnit] = pairY + ((3 * playerHeight) / 2);
                playerYFixed[secondUnit] = playerYFixed[firstUnit];
                playerXFixed[firstUnit] = pairX;
                playerXFixed[secondUnit] = playerXFixed[firstUnit] + ((2 * playerWidth) / 3 << 7);
            }
            
        }
        
        for(int j = 0; j < 4; j++)
        {
            boolean inPair = false;
            duelCharge[j] = 0;

            for(int i = 0; i < duelCount && !inPair; i++)
                if(j == duelPlayers[i])
                    inPair = true;

            if(!inPair)
            {
                playerYFixed[j] = leadY + ((3 * playerHeight) / 2 + randomInt(playerHeight) << 7);
                playerXFixed[j] = columnX + (randomInt(playerWidth) << 7);
                facingDir[j] = 0;
                clampPosition(j);
            }

            inPair = false;

            for(int k = 0; k < duelCount && !inPair; k++)
                if(j + 4 == duelPlayers[k])
                    inPair = true;

            if(!inPair)
            {
                playerYFixed[j + 4] = leadY - ((3 * playerHeight) / 2 - randomInt(playerHeight) << 7);
                playerXFixed[j + 4] = columnX + (randomInt(playerWidth) << 7);
                facingDir[j + 4] = 4;
                clampPosition(j + 4);
            }

            columnX += (playerWidth * 2) << 7;

        }

        // Move targets start at the current positions, so no unit walks off at
        // once.
        for(int i = 0; i < 8; i++)
            moveTargetX[i] = playerXFixed[i];

        System.out.println("Initfight + paikkojen m\u00e4\u00e4ritt\u00e4minen ");
        updateScroll(0);
    }

    public void clearMenuList()
    {
        if(menuList != null)
        {
            while(menuList.size() > 0) 
            {
                menuList.delete(0);
            }
        }
        menuList = null;
    }    

    public void showCanvas()
    {
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void showListMenu(int progress, int j)
    {
        if(progress==50)
        {
            clearMenuList();
            switch(j)
            {
                case 2:
                menuList = new List(loadStringResource(13), List.IMPLICIT);
                loadCupIcons();
                try{
                    menuList.append(loadStringResource(11),cupIcons[0] == null ? null : Image.createImage(cupIcons[0]));
                    menuList.append(loadStringResource(12),cupIcons[1] == null ? null : Image.createImage(cupIcons[1]));
                } catch (Exception e){
                }
                break;

                case 3:
                menuList = new List(loadStringResource(8), List.IMPLICIT);
                loadShirtIcons();
                j = 0;
                try {
                    while(j < 8) 
                    {
                        menuList.append(loadStringResource(j), Image.createImage(playerImages[j]));
                        j++;
                    }
                }
                catch(Exception ex)
                {
                }
                break;

                case 4: 
                menuList = new List(loadStringResource(9), List.IMPLICIT);
                j = 0;
                try
                {
                    while(j < 8)
                    {
                        if(homeShirt!=j)
                            menuList.append(loadStringResource(j), Image.createImage(playerImages[j]));
                        j++;
                    }
                }
                catch(Exception ignored)
                {
                }
                break;

            }
            
            menuList.addCommand(backCmd);
            menuList.addCommand(okCommand);            
        }
        else if(progress==100)
        {
            Display.getDisplay(midlet).setCurrent(menuList);
            menuList.setCommandListener(this);
        }
    }

    public synchronized void commandAction(Command command, Displayable displayable)
    {
        List list = (List)Display.getDisplay(midlet).getCurrent();
        
        if(screenState==2)
        {
            if(command==backCmd)
            {
                matchOver = true;
                inMatch = false;
            } else
            {
                switch(list.getSelectedIndex())
                {
                case 0:
                    gameMode = 1;
                    changeScreen(3);
                    break;

                case 1:
                    gameMode = 0;
                    changeScreen(3);
                    break;

                default:
                    break;
                }
            }
        } else
        if(screenState==3)
        {
            if(command==backCmd)
            {
                changeScreen(2);
            } else
            {
                homeShirt = list.getSelectedIndex();
                if(gameMode==0)
                {
                    cupStage = -1;
                    // This keeps awayShirt in full 0..7 numbering after a shirt below or equal
                    // to it is excluded.
                    if(homeShirt<=awayShirt)
                        awayShirt++;
                    changeScreen(5);
                } else
                {
                    changeScreen(4);
                }
            }
        } else
        if(screenState==4)
        {
            if(command==backCmd)
            {
                changeScreen(3);
            } else
            {
                int shirtIndex = list.getSelectedIndex();
                if(homeShirt<=shirtIndex)
                    shirtIndex++;
                awayShirt = shirtIndex;
                changeScreen(5);
            }
        }
        super.commandAction(command, displayable);
    }

    public void loadScreenData(int progress)
    {
        switch(progress)
        {
        case 0:
            if(gameMode==0)
            {
                opponentLevel = cupStage;
            } else
            {
                opponentLevel = awayShirt;
                if(homeShirt<=awayShirt)
                    opponentLevel--;
            }
            teamReactionDelay[0] = 800;
            // teamReactionDelay[1] by opponentLevel: 0 gives 1000, 1 gives 800, 2 gives 500, 3 gives 400, 4
            // gives 121, 5 gives 61 and 6 gives 1.
            if(opponentLevel<2)
            {
                teamReactionDelay[1] = 800+(1-opponentLevel)*200;
            } else
            if(opponentLevel<4)
            {
                teamReactionDelay[1] = 400+(3-opponentLevel)*100;
            } else
            {
                teamReactionDelay[1] = 1+(6-opponentLevel)*60;
            }
            clearMenuList();
            homeWon = false;
            awayWon = false;
            try
            {
                if(vsImage == null)
                    vsImage = Image.createImage("/vs.png");
                if(shirtIconImage == null)
                    shirtIconImage = Image.createImage("/shirt_icons.png");
                    break;
            }
            catch(Exception ignored) { }
            break;

        case 20:
            ballWidth = getSpriteWidth(0);
            ballHeight = getSpriteHeight(0);
            tileHeight = getSpriteHeight(TEX_TILE_START);
            tileWidth = getSpriteWidth(TEX_TILE_START);            
            playerWidth = 35;
            playerHeight = 35;
            break;
            
        case 60: // '<'
            try
            {
                if(spriteImage == null)
                    spriteImage = Image.createImage("/soccer.png");
            }
            catch(Exception ignored)
            {
                System.out.println("Exception loading soccer.png");
            }
            break;

        case 100: // 'd'
            SoundManager.stopSound();
            startMatch(0);
            break;
        }
    }

    public void startMatch(int half)
    {
        footerHoldTime = 0;
        matchHalf = half;
        if(half==0)
        {
            scores[0] = 0;
            scores[1] = 0;
            bonus = 0;
            hitScore = 0;
            goalScore = 0;
        }
        
        for(int i = 0; i < MAX_PICKUPS; i++)
        {
            pickupActive[i] = false;        
        }
        minutes = 1;
        seconds = 90-minutes*60;
        clockMillis = 0;
        for(int i = 0; i < 8; i++)
        {
            onPitch[i] = true;
            if(getTeamSlot(i)==0)
                maxHealth[i] = 150;
            else
                maxHealth[i] = 100;
            health[i] = maxHealth[i];
        }
        
        setMatchState(3);
        resetGame(0);

    }

    public void pickStartingPlayer(int kickoffTeam)
    {
        int homePick = 0, awayPick = 4;
        
        for(int i = 1; i < 4; i++)
        {
            if(isAlive(i))
            {
                homePick = i;
                i = 4;
            }
        }

        for(int i = 1; i < 4; i++)
        {
            if(isAlive(i + 4))
            {
                awayPick = i + 4;
                i = 4;
            }
        }
        // playerIndex is always the team-0 pick, whatever kickoffTeam is.
        playerIndex = homePick;

        if(kickoffTeam==0)
            ballHolder = homePick;
        else
            ballHolder = awayPick;
        throwState[ballHolder] = 0;
        ballHeld = true;
        int holder = ballHolder;
        ballXFixed = playerXFixed[holder] + (((playerWidth - ballWidth) / 2) << 7);
        ballYFixed = playerYFixed[holder] + (((playerHeight - ballHeight) / 2) << 7);
        ballPrevXFixed = ballXFixed;
        ballPrevYFixed = ballYFixed;
        cameraTargetX = getBallCenterX() - 88;
        cameraTargetY = getBallCenterY() - fieldDepth / 2;
        scrollX = cameraTargetX << 7;
        scrollY = cameraTargetY << 7;
        scrollSpeedX = 0;
        scrollSpeedY = 0;
    }

    public void setStartFacing(int slot)
    {
        int dirIndex;
        // Roles 7 and 8 face diagonally (7/5 and 1/3). Any other role faces 0 (up) for team 0
        // or 4 (down) for team 1.
        if(pickFormationRole(slot) == 7)
        {
            if(isHomeTeam(slot))
                dirIndex = 7;
            else
                dirIndex = 5;
        } else
        if(pickFormationRole(slot) == 8)
        {
            if(isHomeTeam(slot))
                dirIndex = 1;
            else
                dirIndex = 3;
        } else
        if(isHomeTeam(slot))
            dirIndex = 0;
        else
            dirIndex = 4;
        facingDir[slot] = dirIndex;
        wantedDir[slot] = dirIndex;
    }

    public void resetGame(int kickoffTeam)
    {
        knockoutTimer = 0;
        autoSwitchDelay = 0;
        ballSpeedX = 0;
        goalResult = 0;
        ballSpeedCap = 0;
        ballSpeedY = 0;
        flightTimeLeft = 0;
        regrabTimer = 0;
        cooldown = 0;
        lastBallHolder = 0;
        flightTime = 1000;
        chargeTime = 0;
        ballAltitude = 0;
        ballLiftSpeed = 0;
        initialized = true;
        teamTactic[0] = 0;
        teamTactic[1] = 0;
        for(int j = 0; j < 2; j++)
            eventTimer[j] = 0;

        // Every per-unit array here must hold at least 8 entries, and eventTimer at least 2.
        for(int k = 0; k < 8; k++)
        {
            // Positions are fixed point with 7 fraction bits, and the subtraction binds before the
            // shift. Example: x 128, playerWidth 16 gives (128 - 8) << 7 = 15360.
            playerXFixed[k] = getRoleX(k, pickFormationRole(k)) - playerWidth / 2 << 7;
            playerYFixed[k] = getRoleY(k, pickFormationRole(k)) - 3 * playerHeight / 4 << 7;
            liftHeight[k] = 0;
            speedBoostTimer[k] = 0;
            setStartFacing(k);
            playerLastX[k] = getPlayerX(k);
            playerLastY[k] = getPlayerY(k);
            pickupFlashTimer[k] = 0;
            attackTimer[k] = 0;
            stunTimer[k] = 0;
            protectTimer[k] = 0;
            velocityX[k] = 0;
            velocityY[k] = 0;
            holdGuardTimer[k] = 0;
            targetVelocityX[k] = 0;
            targetVelocityY[k] = 0;
            aiWaitTimer[k] = 0;
            animFrames[k] = 0;
            turnAccum[k] = 0;
            contactTime[k] = 0;
            // Move targets start at the new positions, so no unit walks off on the first
            // update.
            moveTargetX[k] = playerXFixed[k];
            moveTargetY[k] = playerYFixed[k];
            clearInput(k);
        }

        System.out.println("setStartingPlayers");
        pickStartingPlayer(kickoffTeam);
        System.out.println("setStartingPlayers ok");
        zeroKeyReleased = false;
    }

    public void drawPlayerTags(Graphics g)
    {
        for(int i = 0; i < 2; i++)
        {
            if(eventTimer[i] > 0)
            {
                int tagX;
                int tagY;
                if(eventArg[i] >= 0)
                {
                    tagX = centerX(eventArg[i]) - getSpriteWidth(eventType[i]) / 2;
                    tagY = getPlayerY(eventArg[i]);
                } else
                {
                    tagX = getBallCenterX() - getSpriteWidth(eventType[i]) / 2;
                    tagY = getBallY();
                }
                // The tag rises from 0 to 32 pixels as eventTimer falls from 1200. At 600 it has
                // risen 16.
                int drawX = tagX - getCameraX();
                // the tag rises as its timer runs down
                int drawY = tagY - (1200 - eventTimer[i]) * 32 / 1200 - getCameraY();
                clipTopArea(g);
                drawFrame(g, spriteImage, spriteRects, eventType[i], drawX, drawY);
            }
        }

    }

    public void drawKnockoutMarker(Graphics g)
    {
        if(knockoutTimer > 0)
        {
            // animStep climbs 3 steps per 1000 of elapsed time. It is clamped at 3, so frames 4 to 7 play
            // and the last one holds once knockoutTimer is below 7000.
            int animStep = 24 * (8000 - knockoutTimer) / 8000;
            int drawX = knockoutX - getCameraX();
            int drawY = knockoutY - getCameraY();
            clipTopArea(g);
            if(animStep > 3)
                animStep = 3;
            int frame = 4 + animStep;
            drawFrame(g, spriteImage, spriteRects, frame, drawX - getSpriteWidth(frame) / 2, drawY);
        }
    }

    public void paintGame(Graphics g)
    {
        // In state 1, after stateTime passes 3000, the 176x208 screen is blanked and only the
        // footer shows.
        if(gameState == STATE_DUEL_LINEUP && stateTime > 3000)
        {
            clipFullScreen(g);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 208);
            paintFooter(g);
        } else
        {
            drawWorld(g);
            for(int i = 0; i < 8; i++)
            {
                // Only units with onPitch set get marker sprite 66 drawn under them.
                if(!onPitch[i])
                    continue;
                int drawX = getPlayerX(i) - getCameraX();
                int drawY = getPlayerY(i) - getCameraY();
                clipTopArea(g);
                drawFrame(g, spriteImage, spriteRects, 66, drawX + (playerWidth - getSpriteWidth(66)) / 2, drawY + playerHeight - getSpriteHeight(66) / 3);
            }

            if(isAlive(playerIndex) && !isInputBlocked())
                drawSelector(g);
            drawKnockoutMarker(g);
            paintPickupMarkers(g);
            paintSortedUnits(g);
            drawForeground(g);
            if(ballHeld && throwState[playerIndex] > 0)
            {
                paintLeftMeter(g);
                paintRightMeter(g);
            }
            if(goalResult == 1 || goalResult == 2)
                drawGoalBanner(g, goalBannerMode, spriteImage, spriteRects);
            drawPlayerTags(g);
            if(isAlive(playerIndex) && !isInputBlocked())
                drawPointer(g);
            paintFooter(g);
            if(gameState == STATE_DUEL)
                drawDuelOverlay(g);
            drawMessage(g);
        }
    }

    public void drawGoalBanner(Graphics g, int bannerMode, Image image, short spriteInfo[])
    {
        int base = 200;
        short frameHeight = spriteInfo[base + 3];
        short srcX = spriteInfo[base];
        short srcY = spriteInfo[base + 1];
        int bannerWidth = getSpriteWidth(50);
        int bannerHeight = getSpriteHeight(50);
        int midX = 88;
        int midY = 103 + 1;
        // Only banner mode 2 (set when a goal is scored) draws anything.
        if(bannerMode == 2)
        {
            int bannerLeft = midX - bannerWidth / 2;
            int bannerTop = midY - bannerHeight / 2;
            // draw the sprite one column at a time, shifted along a moving sine wave
            for(int column = 0; column < bannerWidth; column++)
            {
                // Two full waves span the sprite width (720 degrees), and the phase turns 360
                // degrees for every 2000 of bannerClock.
                int waveOffset = bannerHeight * sinDegrees(720 * column / bannerWidth + 360 * (bannerClock % 2000) / 2000) / 256 / 6;
                clipTopArea(g);
                // The 1-pixel-wide clip makes the full image draw below show only the current
                // column. srcX and srcY place that column of the sheet at the target.
                g.clipRect(bannerLeft + column, bannerTop + waveOffset, 1, frameHeight);
                g.drawImage(image, bannerLeft - srcX, (bannerTop - srcY) + waveOffset, Graphics.TOP | Graphics.LEFT);
            }

        }
    }

    public void drawArrowButtons(Graphics g)
    {
        int drawX = (charge >> 7) - getCameraX();
        int drawY = (cameraShift >> 7) - getCameraY();
        int cellWidth = getSpriteWidth(10) / 4;
        int cellHeight = getSpriteHeight(10);
        int cellPhase = 0;
        // Outside the open range 0 to 1000 of chargeDelay the arrows blink, with cellPhase toggling 0/1
        // every 250 ticks of animTick.
        if(chargeDelay <= 0 || chargeDelay >= 1000)
            cellPhase = animTick % 500 / 250;
        clipTopArea(g);
        drawFrameInRectOffset(g, spriteImage, spriteRects, 10, drawX, drawY, 2 * cellWidth * cellPhase, 0, cellWidth, cellHeight);
        clipTopArea(g);
        drawFrame(g, spriteImage, spriteRects, 11, drawX + cellWidth, drawY + cellHeight - getSpriteHeight(11));
        clipTopArea(g);
        drawFrameInRectOffset(g, spriteImage, spriteRects, 10, drawX + cellWidth + getSpriteWidth(11), drawY, cellWidth + 2 * cellWidth * cellPhase, 0, cellWidth, cellHeight);
    }

    public boolean hasTipsLeft()
    {
        return tipIndex >= 0 && tipIndex < 5;
    }

    public void drawMessage(Graphics g)
    {
        boolean hasMessage = false;
        String messageLines[] = new String[10];
        int messageCount = 0;
        if(!dialogOpen)
        {
            if(gameState == 6)
            {
                hasMessage = true;
                messageLines[messageCount] = loadStringResource(40);
                messageCount++;
            } else
            if(gameState == STATE_DUEL)
            {
                if(duelPhase == 0)
                {
                    hasMessage = true;
                    if(hasTipsLeft())
                    {
                        messageLines[messageCount] = loadStringResource(26);
                        messageCount++;
                        messageLines[messageCount] = loadStringResource(27);
                        messageCount++;
                        if(minutes == 0 && seconds == 0 && matchHalf == 1)
                        {
                            messageLines[messageCount] = loadStringResource(61);
                            messageCount++;
                        }
                        messageLines[messageCount] = "\n";
                        messageCount++;
                    }
                    messageLines[messageCount] = loadStringResource(36);
                    messageCount++;
                } else
                if(duelPhase == 2)
                {
                    hasMessage = true;
                    if(isAlive(duelPlayers[0]) && isAlive(duelPlayers[1]))
                    {
                        messageLines[messageCount] = loadStringResource(44);
                        messageCount++;
                    } else
                    if(!isAlive(duelPlayers[0]))
                    {
                        messageLines[messageCount] = loadStringResource(41);
                        messageCount++;
                    } else
                    if(!isAlive(duelPlayers[1]))
                    {
                        messageLines[messageCount] = loadStringResource(43);
                        messageCount++;
                    }
                }
            } else
            if(gameState == STATE_DUEL_LINEUP)
            {
                hasMessage = true;
                if(minutes == 0 && seconds == 0 && matchHalf == 1)
                {
                    messageLines[messageCount] = loadStringResource(50);
                    messageCount++;
                    messageLines[messageCount] = loadStringResource(28);
                    messageCount++;
                } else
                {
                    messageLines[messageCount] = loadStringResource(25);
                    messageCount++;
                }
            } else
            if(gameState == 3)
            {
                hasMessage = true;
                // This fires only at exactly 90 seconds in mode 0. tipIndex advances on every call
                // that gets here.
                if(minutes * 60 + seconds == 90 && matchHalf == 0 && hasTipsLeft())
                {
                    if(tipIndex > 4)
                        messageLines[messageCount] = (new StringBuffer()).append(loadStringResource(53 + tipIndex)).append("\n").toString();
                    else
                        messageLines[messageCount] = (new StringBuffer()).append(loadStringResource(20 + tipIndex)).append("\n").toString();
                    messageCount++;
                    tipIndex++;
                }
                messageLines[messageCount] = loadStringResource(36);
                messageCount++;
            } else
            if(gameState == 4)
            {
                hasMessage = true;
                messageLines[messageCount] = loadStringResource(51);
                messageCount++;
            } else
            if(gameState == 5)
            {
                int awayActiveCount = countAlive(1);
                int homeActiveCount = countAlive(0);
                hasMessage = true;
                if(awayActiveCount == 0)
                {
                    messageLines[messageCount] = loadStringResource(45);
                    messageCount++;
                    messageLines[messageCount] = loadStringResource(42);
                    messageCount++;
                } else
                if(homeActiveCount == 0)
                {
                    messageLines[messageCount] = loadStringResource(46);
                    messageCount++;
                    messageLines[messageCount] = loadStringResource(41);
                    messageCount++;
                } else
                if(scores[0] > scores[1])
                {
                    messageLines[messageCount] = loadStringResource(50);
                    messageCount++;
                    messageLines[messageCount] = loadStringResource(42);
                    messageCount++;
                } else
                if(scores[0] < scores[1])
                {
                    messageLines[messageCount] = loadStringResource(50);
                    messageCount++;
                    messageLines[messageCount] = loadStringResource(41);
                    messageCount++;
                } else
                if(awayWon)
                {
                    messageLines[messageCount] = loadStringResource(41);
                    messageCount++;
                } else
                if(homeWon)
                {
                    messageLines[messageCount] = loadStringResource(42);
                    messageCount++;
                }
            }
            if(hasMessage)
            {
                int boxHeight = 83;
                int boxWidth = 172;
                int twoLinesHeight = lineHeight * 2;
                int margin = 2;
                int neededHeight = arrowImage.getHeight() * 2 + twoLinesHeight + margin;
                setSmallFont(g);
                if(boxHeight < neededHeight)
                    boxHeight = neededHeight;
                beginText(g, (176 - boxWidth) / 2, 0, boxWidth, boxHeight, true);
                for(int line = 0; line < messageCount; line++)
                    setText(messageLines[line], 2);

            }
        }
        // In state 6 the open dialog waits until playerYFixed[chargeIndex] has reached cameraShift.
        // In state 2 it is hidden during command phase 1.
        if(dialogOpen && (gameState != 6 || playerYFixed[chargeIndex] == cameraShift) && (gameState != STATE_DUEL || duelPhase != 1))
        {
            clipFullScreen(g);
            paintText(g);
        }
    }

    public void setSmallFont(Graphics g)
    {
        // lineHeight is cached here for later layout.
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        lineHeight = g.getFont().getHeight();
    }

    public void setMediumFont(Graphics g)
    {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        lineHeight = g.getFont().getHeight();
    }

    public int getRoleX(int slot, int role)
    {
        int offsetX = 0;
        // Roles 3, 6 and 9 keep the centre column, roles 2, 5 and 8 move 48 left, and roles 1,
        // 4 and 7 move 48 right. The keeper (team slot 0) always stays at 128.
        if(getTeamSlot(slot) == 0 || role == 3 || role == 6 || role == 9)
            offsetX = 0;
        else
        if(role == 2 || role == 5 || role == 8)
            offsetX = -48;
        else
        if(role == 1 || role == 4 || role == 7)
            offsetX = 48;
        return offsetX + 128;
    }

    public int getRoleY(int slot, int role)
    {
        int offsetY = 0;
        // The keeper's row is fixed at 202 before mirroring, whatever the role.
        if(getTeamSlot(slot) == 0)
            offsetY = 202;
        else
        if(role == 5 || role == 6 || role == 4)
            offsetY = 144;
        else
        if(role == 1 || role == 3 || role == 2)
            offsetY = -160;
        else
        if(role == 7 || role == 9 || role == 8)
            offsetY = 32;
        // Team 1 mirrors around 272. Example: role 5 gives 416 for team 0 and 128
        // for team 1.
        if(isAwayTeam(slot))
            offsetY = -offsetY;
        return 270 + 2 + offsetY;
    }

    private void setColorIndex(Graphics g, int colorIndex)
    {
        switch(colorIndex)
        {
        case 1:
            g.setColor(0, 0, 0);
            break;

        case 2:
            g.setColor(255, 255, 0);
            break;

        case 0:
            g.setColor(255, 255, 255);
            break;

        case 3:
            g.setColor(255, 0, 0);
            break;

        case 4:
            g.setColor(0, 0, 255);
            break;
        }
    }

    private void drawColoredText(Graphics g, String text, int x, int y, int colorIndex)
    {
        setColorIndex(g, colorIndex);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private void drawOutlinedText(Graphics g, String text, int x, int y, int colorIndex)
    {
        boolean tooWide = false;
        if(x < 0)
            x = 0;
        if(x + g.getFont().stringWidth(text) > 176)
        {
            setSmallFont(g);
            if(x + g.getFont().stringWidth(text) > 176)
                tooWide = true;
        }
        if(!tooWide)
        {
            g.setColor(0, 0, 0);
            g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
            setColorIndex(g, colorIndex);
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawCenteredText(Graphics g, String text, int x, int y, int colorIndex)
    {
        drawOutlinedText(g, text, x - g.getFont().stringWidth(text) / 2, y - lineHeight / 2, colorIndex);
    }

    public void drawSelector(Graphics g)
    {
        int drawX = getPlayerX(playerIndex) - getCameraX();
        int feetY = getPlayerY(playerIndex) - getCameraY() + playerHeight;
        int markerX = drawX + (playerWidth - getSpriteWidth(65)) / 2;
        int markerY = feetY - getSpriteHeight(65) / 2;
        clipTopArea(g);
        drawFrame(g, spriteImage, spriteRects, 65, markerX, markerY);
    }

    public void drawDuelOverlay(Graphics g)
    {
        int barWidth = 58;
        clipTopArea(g);
        for(int k = 0; k < 64; k++)
        {
            if(!activeParticles[k])
                continue;
            int dotX = (particleX[k] >> 7) - getCameraX();
            int dotY = (particleY[k] >> 7) - getCameraY();
            g.setColor(192, 0, 0);
            g.fillRect(dotX, dotY, 2, 2);
        }

        clipTopArea(g);
        int leftMaxHealth = maxHealth[duelPlayers[0]];
        int leftHealth = health[duelPlayers[0]];
        int barHeight = 10;
        int barX = (88 - barWidth) / 2;
        int barY = 2;
        int fillWidth = barWidth * leftHealth / leftMaxHealth;
        if(fillWidth < 1 && leftHealth > 0)
            fillWidth = 1;
        g.setColor(0, 0, 0);
        g.fillRect(barX - 1, barY - 1, barWidth + 2, barHeight + 2);
        setHealthColor(g, duelPlayers[0]);
        g.fillRect(barX, barY, fillWidth, barHeight);
        clipTopArea(g);
        int rightMaxHealth = maxHealth[duelPlayers[1]];
        int rightHealth = health[duelPlayers[1]];
        int offset = 88;
        barX += offset;
        fillWidth = barWidth * rightHealth / rightMaxHealth;
        if(fillWidth < 1 && rightHealth > 0)
            fillWidth = 1;
        offset = barWidth - fillWidth;
        g.setColor(0, 0, 0);
        g.fillRect(barX - 1, barY - 1, barWidth + 2, barHeight + 2);
        setHealthColor(g, duelPlayers[1]);
        g.fillRect(barX + offset, barY, barWidth - offset, barHeight);
        int iconWidth = getSpriteWidth(SPRID_SHIRTS) / 8;
        int iconHeight = getSpriteHeight(SPRID_SHIRTS);
        clipFullScreen(g);
        int iconX = (88 - barWidth) / 2;
        int iconY = barY + barHeight + 4;
        clipTopArea(g);
        drawFrameInRectOffset(g, spriteImage, spriteRects, SPRID_SHIRTS, iconX, iconY, homeShirt * iconWidth, 0, iconWidth, iconHeight);
        iconX += 88 + barWidth;
        iconX -= iconWidth;
        clipTopArea(g);
        drawFrameInRectOffset(g, spriteImage, spriteRects, SPRID_SHIRTS, iconX, iconY, awayShirt * iconWidth, 0, iconWidth, iconHeight);
        paintDuelChargeBar(g);
    }

    public void setHealthColor(Graphics g, int slot)
    {
        int healthLeft = health[slot];
        int healthMax = maxHealth[slot];
        if(healthLeft < healthMax / 3)
            g.setColor(255, 0, 0);
        else
        if(healthLeft < 2 * healthMax / 3)
        {
            g.setColor(255, 255, 0);
        } else
        {
            g.setColor(0, 255, 0);
        }
    }

    // draws an edge arrow pointing towards the selected unit when it is off screen
    public void drawPointer(Graphics g)
    {
        int pointerX = (getPlayerX(playerIndex) + playerWidth / 2) - getCameraX();
        int pointerY = (getPlayerY(playerIndex) + playerHeight / 2) - getCameraY();
        if(!isVisible(pointerX, pointerY, 0, 0))
        {
            int arrowWidth = 8;
            int arrowHeight = 8;
            boolean atTop = false;
            boolean atBottom = false;
            boolean atLeft = false;
            boolean atRight = false;
            if(pointerX <= 0)
            {
                atLeft = true;
                pointerX = 0;
            } else
            if(pointerX + arrowWidth >= 176)
            {
                atRight = true;
                pointerX = 176 - arrowWidth;
            }
            if(pointerY <= 0)
            {
                atTop = true;
                pointerY = 0;
            } else
            if(pointerY + arrowHeight >= fieldDepth)
            {
                atBottom = true;
                pointerY = fieldDepth - arrowHeight;
            }
            clipTopArea(g);
            g.setColor(255, 255, 0);
            // Corners draw diagonal triangles. Plain edges draw a 5-row wedge whose point faces
            // that edge. Example: top rows are 1, 3, 5, 7, 9 wide, centred at pointerX + 4.
            if(atTop && atRight)
            {
                for(int step = 0; step < arrowWidth - 1; step++)
                    g.fillRect(pointerX + step, pointerY + step, arrowWidth - 1 - step, 1);

            } else
            if(atTop && atLeft)
            {
                for(int step = 0; step < arrowWidth - 1; step++)
                    g.fillRect(pointerX, pointerY + step, arrowWidth - 1 - step, 1);

            } else
            if(atTop)
            {
                for(int step = 0; step < arrowWidth - 3; step++)
                    g.fillRect((pointerX + 4) - step, pointerY + step, 1 + 2 * step, 1);

            } else
            if(atBottom && atRight)
            {
                for(int step = 0; step < arrowWidth - 1; step++)
                    g.fillRect((pointerX + arrowWidth - 1) - 1 - step, pointerY + step, 1 + step, 1);

            } else
            if(atBottom && atLeft)
            {
                for(int step = 0; step < arrowWidth - 1; step++)
                    g.fillRect(pointerX, pointerY + step, 1 + step, 1);

            } else
            if(atBottom)
            {
                for(int step = 0; step < arrowWidth - 3; step++)
                    g.fillRect(pointerX + step, pointerY + step, 1 + (4 - step) * 2, 1);

            } else
            if(atLeft)
            {
                for(int step = 0; step < arrowWidth - 3; step++)
                    g.fillRect((pointerX + 4) - step, pointerY + step, 1, 1 + (4 - step) * 2);

            } else
            {
                for(int step = 0; step < arrowWidth - 3; step++)
                    g.fillRect(pointerX + step, pointerY + step, 1, 1 + (4 - step) * 2);

            }
        }
    }

	public void paintFooter(Graphics graphics) {
		if (footerHoldTime == 0 || screenState == 2) {
			int shirtWidth = (getSpriteWidth(SPRID_SHIRTS) / 8);
			int shirtHeight = (getSpriteHeight(SPRID_SHIRTS));
			int footerHalfWidth = (getSpriteWidth(SPRID_FOOTER) / 2);
			int footerHeight = (getSpriteHeight(SPRID_FOOTER));
			int middleTileWidth = (getSpriteWidth(SPRID_FOOTER_FILL));
			// A nonzero footerHoldTime keeps this footer from being redrawn on later calls unless
			// screenState is 2.
			if (gameState != STATE_DUEL) {
				footerHoldTime = 2500;
			}
			clipBottomArea(graphics);
			drawFrameInRectOffsetUnchecked(graphics, spriteImage, spriteRects,
					SPRID_FOOTER, 0, 208 - footerHeight, 0,
					0, footerHalfWidth, footerHeight);
			for (int i = 0; i < 4; i++) {
				clipBottomArea(graphics);
				drawFrameInRectOffsetUnchecked(graphics, spriteImage, spriteRects,
						SPRID_FOOTER_FILL, footerHalfWidth + i
								* middleTileWidth, 208
								- footerHeight, 0, 0, middleTileWidth,
						footerHeight);
			}
			int rightX = footerHalfWidth + 4 * middleTileWidth;
			if (rightX + footerHalfWidth > 176) {
				rightX = 176 - footerHalfWidth;
			}
			clipBottomArea(graphics);
			drawFrameInRectOffsetUnchecked(graphics, spriteImage, spriteRects,
					SPRID_FOOTER, rightX, 208 - footerHeight,
					footerHalfWidth, 0, footerHalfWidth, footerHeight);
			if (gameState != STATE_DUEL) {
				int shirtX = ((176 - measureScoreWidth()) / 2)
						- shirtWidth - 4;
				int y = (208 - getSpriteHeight(SPRID_FOOTER))
						+ ((getSpriteHeight(SPRID_FOOTER) - shirtHeight) / 2);
				clipBottomArea(graphics);
				// SPRID_SHIRTS is a strip of 8 equal cells; homeShirt and awayShirt each pick a
				// cell, so they must be 0..7. Each mark sits 4 pixels outside the centered score.
				drawFrameInRectOffsetUnchecked(graphics, spriteImage, spriteRects,
						SPRID_SHIRTS, shirtX, y, homeShirt * shirtWidth,
						0, shirtWidth, shirtHeight);
				shirtX = (176 + measureScoreWidth()) / 2 + 4;
				clipBottomArea(graphics);
				drawFrameInRectOffsetUnchecked(graphics, spriteImage, spriteRects,
						SPRID_SHIRTS, shirtX, y, awayShirt
								* shirtWidth, 0, shirtWidth, shirtHeight);
			}
			clipBottomArea(graphics);
			paintStats(graphics);
		}
		
	}

	private int measureNumber(int value, int width) {
		int drawn = 0;

		if (value < 0) {
			value = 0;
		}
		while (value > 0 || width > 0) {
			int digit = value % 10;
			value /= 10;
			drawn += getSpriteWidth(digitSpriteIndex(digit));
			width--;
		}
		return drawn;
	}

	private int measureScoreWidth() {
		int separatorWidth = (getSpriteWidth(SPRID_SCORE_DASH));
		return separatorWidth + measureNumber(scores[0], 1) + measureNumber(scores[1], 1);
	}

	private int measureClockWidth() {
		int separatorWidth = (getSpriteWidth(SPRID_CLOCK_COLON));
		return separatorWidth + measureNumber(minutes, 1) + measureNumber(seconds, 2);
	}

	private void paintStats(Graphics graphics) {
		if (gameState == STATE_DUEL)
		{
			if (matchHalf == 1 && minutes == 0 && seconds == 0) {
				return;
			}
			// Countdown from 20 seconds, with roundTimer in milliseconds. Example: roundTimer 7500 gives 13,
			// shown centered at y 2.
			int remaining = 20 - (roundTimer / 1000);
			if (remaining < 0) {
				remaining = 0;
			}
			drawNumber(
					graphics,
					(176 - measureNumber(remaining, 2)) / 2,
					2,
					remaining, 2);
			return;
		}
		int centerX = 88;
		int centerY = this.fieldDepth + (208 - this.fieldDepth) / 2;
		int left = centerX - measureScoreWidth() / 2;
		int rowY = centerY - (getSpriteHeight(54) / 2);
		drawNumber(graphics, left, rowY, scores[0], 1);
		left += measureNumber(scores[0], 1);
		drawClippedSprite(graphics, left, rowY, SPRID_SCORE_DASH);
		left += (getSpriteWidth(SPRID_SCORE_DASH));
		drawNumber(graphics, left, rowY, scores[1], 1);
		left = 171 - measureClockWidth();
		drawNumber(graphics, left, rowY, minutes, 1);
		left += measureNumber(minutes, 1);
		drawClippedSprite(graphics, left, rowY, SPRID_CLOCK_COLON);
		left += (getSpriteWidth(SPRID_CLOCK_COLON));
		drawNumber(graphics, left, rowY, seconds, 2);
		drawNumber(graphics, 5, rowY, this.hitScore + this.bonus + this.goalScore, 1);
	}

	private void drawClippedSprite(Graphics graphics, int x, int y, int spriteIndex) {
		graphics.setClip(0, 0, 176, 208);
		drawFrameSized(graphics, spriteImage, spriteRects, spriteIndex, x, y);
	}

	private void drawNumber(Graphics graphics, int x, int y, int value, int width) {
		int digit = 0;

		if (value < 0) {
			value = 0;
		}
		int left = x + (measureNumber(value, width) - measureNumber(value % 10, 1));
		while (value > 0 || width > 0) {
			digit = value % 10;
			value /= 10;
			int nextDigit = value % 10;
			graphics.setClip(0, 0, 176, 208);
			drawFrameSized(graphics, spriteImage, spriteRects,
					digitSpriteIndex(digit), left, y);
			left -= getSpriteWidth(digitSpriteIndex(nextDigit));
			width--;
		}
	}

	private int digitSpriteIndex(int digit) {
		return SPRID_DIGIT0 + digit;
	}

	public void paintDuelChargeBar(Graphics graphics) {
		int maxWidth = 70;
		int barHeight = 6;
		int cellWidth = 2;
		int cellGap = 1;
		int maxSegments = maxWidth / (cellWidth + cellGap);
		// Empty at duelCharge 500 and all 23 cells (70 / 3) at 2000. Example: 1250 gives 750 * 23 /
		// 1500 = 11 cells. Below 500 no bar is drawn.
		int curSegments = ((duelCharge[playerIndex] - 500) * maxSegments) / 1500;
		int x = 1;
		int y = 208 - getSpriteHeight(SPRID_MARK2) - 1;

		clipFullScreen(graphics);
		drawFrameSized(graphics, spriteImage, spriteRects, SPRID_MARK2, 2,
				y + 2);
		clipTopArea(graphics);
		if (curSegments > 0) {
			x += getSpriteWidth(SPRID_MARK2) + 2;
			y = fieldDepth - barHeight - 3;
			graphics.setColor(0, 0, 0);
			graphics.fillRect(x, y, (curSegments * (cellWidth + cellGap)) + 1,
					barHeight + 2);
			for (int i = 0; i < curSegments; i++) {
				int color = i * 255 / maxSegments;
				graphics.setColor(255, 255 - color, 0);
				graphics.fillRect(x + 1 + (i * (cellWidth + cellGap)), y + 1,
						cellWidth, barHeight);
			}
		}
	}

	public void paintRightMeter(Graphics graphics) {
		int maxWidth = 70;
		int barHeight = 6;
		int cellWidth = 2;
		int cellGap = 1;
		int maxSegments = maxWidth / (cellWidth + cellGap);
		// chargeTime 1200 fills all 23 cells.
		int curSegments = chargeTime * maxSegments / 1200;
		int y = 1;
		int x = 175;

		// Squared, so the bar starts slowly: chargeTime 600 gives 11 cells linearly but only 121 /
		// 23 = 5 drawn. It grows leftward from x 175.
		int drawnSegments = curSegments * curSegments / maxSegments;
		clipTopArea(graphics);
		if (drawnSegments > 0) {
			graphics.setColor(0, 0, 0);
			graphics.fillRect(x - drawnSegments * (cellWidth + cellGap) - 1, y,
					drawnSegments * (cellWidth + cellGap) + 1, barHeight + 2);
			for (int i = 0; i < drawnSegments; i++) {
				int color = i * 128 / maxSegments;
				graphics.setColor(192 - color, 192 - color, 255 - (color / 2));
				graphics.fillRect(x - (i + 1) * (cellWidth + cellGap), y + 1,
						cellWidth, barHeight);
			}
		}
		drawFrame(graphics, spriteImage, spriteRects, SPRID_MARK1,
				x - getSpriteWidth(SPRID_MARK1), y + barHeight + 2 + 1);
	}

	public void paintLeftMeter(Graphics graphics) {
		int maxWidth = 70;
		int barHeight = 6;
		int cellWidth = 2;
		int cellGap = 1;
		int maxSegments = maxWidth / (cellWidth + cellGap);
		int curSegments = chargeTime * maxSegments / 1200;
		int y = 1;
		int x = 1;
		if (curSegments > 0) {
			clipTopArea(graphics);
			graphics.setColor(0, 0, 0);
			graphics.fillRect(x, y, (curSegments * (cellWidth + cellGap)) + 1,
					barHeight + 2);
			for (int i = 0; i < curSegments; i++) {
				int color = i * 255 / maxSegments;
				graphics.setColor(255, 255 - color, 0);
				graphics.fillRect(x + 1 + (i * (cellWidth + cellGap)), y + 1,
						cellWidth, barHeight);
			}
			drawFrame(graphics, spriteImage, spriteRects, SPRID_MARK0, x, y
					+ barHeight + 2 + 1);
		}
	}

	/**
	 * Painter's order: each unit is drawn after every unit with a smaller or equal playerYFixed, so lower
	 * units overlap higher ones. The ball is drawn exactly once, slotted into that
	 * order.
	 */
	public void paintSortedUnits(Graphics graphics) {
		int ranks[] = new int[8];
		boolean ballPainted = false;
		for (int i = 0; i < 8; i++) {
			ranks[i] = 0;
		}
		// count for each unit how many units are drawn before it
		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				if (row != col) {
					int rowY = playerYFixed[row];
					int colY = playerYFixed[col];
					if (gameState == 6) {
						if (row == chargeIndex) {
							// During state 6 the charging unit is sorted by cameraShift << 7 instead of
							// its playerYFixed, so cameraShift is compared on a scale 128 times finer.
							rowY = (cameraShift << 7);
						} else if (col == chargeIndex) {
							colY = (cameraShift << 7);
						}
					}
					// An inactive row unit always counts toward an active col unit, but an active
					// one never counts toward an inactive one, so inactive units rank earlier and
					// end up behind. Equal playerYFixed counts both ways and gives tied ranks; tied units
					// are handled in the same pass in index order, so ranks stay within 0..7 and
					// every unit is visited.
					if (rowY <= colY) {
						if (isAlive(col) || !isAlive(row)) {
							ranks[col]++;
						}
					}
				}
			}
		}
		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				if (row == ranks[col]) {
					// Without ballHeld, the ball goes in just before the first unit whose playerYFixed
					// exceeds getBallY() + playerHeight, so that unit and all later ones cover
					// it.
					if (!ballPainted && !ballHeld
							&& getBallY()
									+ playerHeight < playerYFixed[col]) {
						ballPainted = true;
						drawBall(graphics);
					}
					// While ballHeld, the ball goes just before the holding unit (ballHolder)
					// when its facingDir is at most 1 or equal to 7; otherwise it goes just after that
					// unit.
					if (!ballPainted
							&& ballHeld
							&& ballHolder == col
							&& (facingDir[col] <= 1 || facingDir[col] == 7)) {
						ballPainted = true;
						drawBall(graphics);
					}
					if (gameState == 6
							&& col == chargeIndex) {
						drawArrowButtons(graphics);
						paintUnit(graphics, chargeIndex);
					} else if (onPitch[col]) {
						paintUnit(graphics, col);
					}
					if (!ballPainted && ballHeld && ballHolder == col) {
						ballPainted = true;
						drawBall(graphics);
					}
				}
			}
		}
		// If no slot matched, the ball is drawn on top of everything.
		if (!ballPainted) {
			drawBall(graphics);
		}
	}

	public int getSpriteIndex(int icon) {
		return (icon < 100) ? (14 + icon) : (93 + (icon - 100));
	}

	public void paintUnit(Graphics graphics, int slot) {
		int pixelX = getPlayerX(slot) - getCameraX();
		int pixelY = getPlayerY(slot) - getCameraY();
		// The health bar is a third of the sprite width, centered 2 pixels below the sprite, with
		// health[slot] read as a percentage. Example: playerWidth 24 and health 50 fill 4 of 8
		// pixels; at least 1 pixel is always filled.
		int barWidth = playerWidth / 3;
		int filledWidth = (this.health[slot] * barWidth) / 100;

		int barX = pixelX + (playerWidth - barWidth) / 2;
		int barY = pixelY + playerHeight + 2;
		int baseIcon = this.facingDir[slot];
		if (this.stunTimer[slot] <= 0 && isAlive(slot)) {
			if (gameState == STATE_DUEL)
			{
				if (duelCharge[slot] > 0) {
					if (duelCharge[slot] >= 500) {
						baseIcon = isHomeTeam(slot) ? 35 : 31;
					} else if (duelCharge[slot] >= 250) {
						baseIcon = isHomeTeam(slot) ? 32 : 29;
					} else {
						baseIcon = isHomeTeam(slot) ? 33 : 30;
					}
				} else if (duelLeftHeld[slot]) {
					baseIcon = isHomeTeam(slot) ? 34 : 28;
				} else {
					boolean selected = false;
					for (int n = 0; n < duelCount && !selected; n++) {
						if (duelPlayers[n] == slot) {
							selected = true;
						}
					}

					if (selected) {
						baseIcon = isHomeTeam(slot) ? 10 : 14;
					} else if (this.animTick1 > getTeamSlot(slot) * 200
							&& this.animTick1 < getTeamSlot(slot) * 100 + 600) {
						baseIcon = 26;
					} else {
						baseIcon = 27;
					}
				}
			} else if ((goalResult == 1 && isHomeTeam(slot))
					|| (goalResult == 2 && isAwayTeam(slot))
					|| (gameState == 5 && ((isHomeTeam(slot) && homeWon) || (!isHomeTeam(slot) && awayWon)))) {
				// Icon 26 is used only while getTeamSlot(slot) * 200 < animTick1 < getTeamSlot(slot) *
				// 100 + 600; team slot 2 gives 400..800, exclusive.
				if (this.animTick1 > getTeamSlot(slot) * 200
						&& this.animTick1 < getTeamSlot(slot) * 100 + 600) {
					baseIcon = 26;
				} else {
					baseIcon = 27;
				}
			} else if (this.attackTimer[slot] > 0) {
				baseIcon += 16;
			} else if (animFrames[slot] >= 450) {
				baseIcon += 8;
			} else if (animFrames[slot] >= 300) {
				// Adding 100 switches to the extra set (extraBoxOffsets and sprites from 93), so the
				// icon plus 100 needs entries there.
				baseIcon += 100;
			} else if (animFrames[slot] >= 150) {
				baseIcon += 8;
			}
		} else {
			if (baseIcon >= 4) {
				baseIcon = 24;
			} else {
				baseIcon = 25;
			}
			pixelY += getSpriteHeight(14) / 3;
		}

		clipTopArea(graphics);
		int drawX;
		int drawY;
		// boxOffsets and extraBoxOffsets hold one (x, y) offset pair per icon.
		if (baseIcon < 100) {
			drawX = pixelX + boxOffsets[baseIcon * 2];
			drawY = pixelY + boxOffsets[baseIcon * 2 + 1];
		} else {
			drawX = pixelX + extraBoxOffsets[(baseIcon - 100) * 2];
			drawY = pixelY + extraBoxOffsets[(baseIcon - 100) * 2 + 1];
		}
		if (gameState == STATE_DUEL) {
			// liftHeight is shifted down 7 bits to pixels and raises the sprite.
			drawY -= liftHeight[slot] >> 7;
		}
		if (baseIcon == 24 || baseIcon == 25) {
			drawY += this.playerHeight / 8;
		}
		drawUnitSprite(graphics, spriteImage, spriteRects, baseIcon,
				getSpriteIndex(baseIcon), drawX, drawY, slot);
		if (gameState == STATE_DUEL && this.hitFlashTimer[slot] > 0) {
			int badgeX = (getPlayerX(slot) - getCameraX()) + (playerWidth - getSpriteWidth(9));
			int badgeY = (getPlayerY(slot) - getCameraY()) + (playerHeight - this
					.getSpriteHeight(9));
			clipTopArea(graphics);
			drawFrame(graphics, spriteImage, spriteRects, 9,
					badgeX, badgeY);
		}
		if (this.stunTimer[slot] == 0 && isAlive(slot) && this.gameState != STATE_DUEL
				&& (this.pickupFlashTimer[slot] > 0 || this.speedBoostTimer[slot] > 0)) {
			clipTopArea(graphics);
			int markSprite;
			if (this.pickupFlashTimer[slot] > 0) {
				if (this.pickupKind[slot] == 1) {
					markSprite = 13;
				} else {
					markSprite = 71;
				}
			} else {
				markSprite = 13;
			}
			int markW = getSpriteWidth(markSprite);
			int markH = getSpriteHeight(markSprite);
			int markX = (getPlayerX(slot) - getCameraX()) + (playerWidth - markW) / 2;
			int markY = (getPlayerY(slot) - getCameraY()) - markH;
			drawFrame(graphics, spriteImage, spriteRects,
					markSprite, markX, markY);
		}

		clipTopArea(graphics);
		if (isAlive(slot)) {
			if (filledWidth < 1) {
				filledWidth = 1;
			}
			this.setHealthColor(graphics, slot);
			graphics.fillRect(barX, barY, filledWidth, 2);
			graphics.setColor(0, 0, 0);
			graphics.fillRect(barX + filledWidth, barY, barWidth - filledWidth, 2);
		}
	}

	private void drawFrame(Graphics graphics, Image image,
			short spriteInfo[], int index, int x, int y) {
		int base = index * 4;
		drawFrameInRect(graphics, image, spriteInfo, index, x, y,
				spriteInfo[base + 2], spriteInfo[base + 3]);
	}

	private void drawFrameInRect(Graphics graphics, Image image,
			short spriteInfo[], int index, int x, int y, int width,
			int height) {
		if (isVisible(x, y, width, height)) {
			int base = index * 4;
			short sx = spriteInfo[base];
			short sy = spriteInfo[base + 1];
			graphics.clipRect(x, y, width, height);
			graphics.drawImage(image, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawFrameInRectOffset(Graphics graphics, Image image,
			short spriteInfo[], int index, int x, int y, int offsetX,
			int offsetY, int width, int height) {
		if (isVisible(x, y, width, height)) {
			int base = index * 4;
			short sx = spriteInfo[base];
			short sy = spriteInfo[base + 1];
			graphics.clipRect(x, y, width, height);
			graphics.drawImage(image, x - sx - offsetX, y - sy - offsetY, Graphics.TOP | Graphics.LEFT);
		}
	}

	// same as drawFrameInRectOffset, but without the screen overlap test
	private void drawFrameInRectOffsetUnchecked(Graphics graphics, Image image,
			short spriteInfo[], int index, int x, int y, int offsetX,
			int offsetY, int width, int height) {
		int base = index * 4;
		short sx = spriteInfo[base];
		short sy = spriteInfo[base + 1];
		graphics.clipRect(x, y, width, height);
		graphics.drawImage(image, x - sx - offsetX, y - sy - offsetY, Graphics.TOP | Graphics.LEFT);
	}

	private void drawFrameSized(Graphics graphics, Image image,
			short spriteInfo[], int index, int x, int y) {
		int base = index * 4;
		short width = spriteInfo[base + 2];
		short height = spriteInfo[base + 3];
		short sx = spriteInfo[base];
		short sy = spriteInfo[base + 1];
		graphics.clipRect(x, y, width, height);
		graphics.drawImage(image, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
	}

	private int getSpriteWidth(int index) {
		return spriteRects[(index * 4) + 2];
	}

	private int getSpriteHeight(int index) {
		return spriteRects[(index * 4) + 3];
	}

	/**
	 * icon picks the colour boxes; spriteIndex is the sprite whose source rectangle
	 * is drawn. Four boxes per icon (x, y, width, height, relative to the sprite) are filled first
	 * and the sprite is drawn over them.
	 */
	private void drawUnitSprite(Graphics graphics, Image image,
			short[] spriteInfo, int icon, int spriteIndex, int x, int y,
			int slot) {
		int base = spriteIndex * 4;
		short sx = spriteInfo[base];
		short sy = spriteInfo[base + 1];
		short width = spriteInfo[base + 2];
		short height = spriteInfo[base + 3];

		if (!isVisible(x, y, width, height)) {
			return;
		}
		graphics.clipRect(x, y, width, height);

		// In team slot 0 the first box is black instead of team colour 0; for icons from 100
		// the first box also uses this colour.
		if (getTeamSlot(slot) == 0) {
			graphics.setColor(0, 0, 0);
		} else {
			setTeamColor(graphics, slot, 0);
		}

		if (icon < 100) {
			graphics.fillRect(x + box3Data[(icon * 4)],
					y + box3Data[(icon * 4) + 1], box3Data[(icon * 4) + 2], // width
					box3Data[(icon * 4) + 3]); // height
			setTeamColor(graphics, slot, 1);
			graphics.fillRect(x + box4Data[(icon * 4)], y
					+ box4Data[(icon * 4) + 1], box4Data[(icon * 4) + 2],
					box4Data[(icon * 4) + 3]);// height
			this.setShadeColor(graphics, slot, 0);
			graphics.fillRect(x + box2Data[(icon * 4)], y
					+ box2Data[(icon * 4) + 1], box2Data[(icon * 4) + 2],
					box2Data[(icon * 4) + 3]);
			this.setShadeColor(graphics, slot, 1);
			graphics.fillRect(x + box1Data[(icon * 4)], y
					+ box1Data[(icon * 4) + 1], box1Data[(icon * 4) + 2],
					box1Data[(icon * 4) + 3]);
		} else {
			icon -= 100;
			graphics.fillRect(x + extraBox3[(icon * 4)], y
					+ extraBox3[(icon * 4) + 1], extraBox3[(icon * 4) + 2],
					extraBox3[(icon * 4) + 3]);
			setTeamColor(graphics, slot, 1);
			graphics.fillRect(x + extraBox4[(icon * 4)], y
					+ extraBox4[(icon * 4) + 1], extraBox4[(icon * 4) + 2],
					extraBox4[(icon * 4) + 3]);
			this.setShadeColor(graphics, slot, 0);
			graphics.fillRect(x + extraBox2[(icon * 4)], y
					+ extraBox2[(icon * 4) + 1], extraBox2[(icon * 4) + 2],
					extraBox2[(icon * 4) + 3]);
			this.setShadeColor(graphics, slot, 1);
			graphics.fillRect(x + extraBox1[(icon * 4)], y
					+ extraBox1[(icon * 4) + 1], extraBox1[(icon * 4) + 2],
					extraBox1[(icon * 4) + 3]);
		}
		graphics.drawImage(image, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
	}

	public void paintPickupMarkers(Graphics graphics) {
		for (int i = 0; i < MAX_PICKUPS; i++) {
			if (this.pickupActive[i]) {
				int markerW = getSpriteWidth(75) / 6;
				int markerH = getSpriteHeight(75) / 2;
				int relX = this.pickupX[i] - getCameraX();
				int relY = this.pickupY[i] - getCameraY();
				if (isVisible(relX, relY, markerW, markerH)) {
					// Sprite 75 is 6 columns by 2 rows; animTick1 0..1999 steps through columns 0..5,
					// so animTick1 1000 gives 3. Targets 0 and 1 use row 0, and targets 2 and 3 use row
					// 1.
					int frame = ((6 * this.animTick1) / 2000);
					int row = 1;
					if (i < 2) {
						row = 0;
					}
					int shadowX = relX - (markerW / 2);
					int shadowY = relY - (getSpriteHeight(8) / 2);
					clipTopArea(graphics);
					drawFrameInRectOffset(graphics, spriteImage, spriteRects,
							8, shadowX, shadowY, frame * markerW, 0,
							markerW, getSpriteHeight(8));
					int markerX = relX - (markerW / 2);
					int markerY = relY - (3 * markerH / 2);
					clipTopArea(graphics);
					drawFrameInRectOffset(graphics, spriteImage, spriteRects,
							75, markerX, markerY, frame * markerW, row
									* markerH, markerW, markerH);
				}
			}
		}
	}

    /**
     * Draws the shadow and then the ball, so the ball ends up on top. Nothing is drawn in
     * state 2.
     */
    public void drawBall(Graphics g) {

        if (gameState == STATE_DUEL) {

            return;
        }
        int liftY = 0;

        int width = ballWidth;
        int height = ballHeight;
        // While held, the ball sits at the holder's feet, placed by facingDir.
        int ballFrame = 0;
        int screenX, screenY;
        if (ballHeld) {
            screenX = getPlayerX(ballHolder) - getCameraX() - ballWidth / 2;
            screenY = getPlayerY(ballHolder) - getCameraY() - ballHeight / 2;
            // Only values 0 to 7 move the ball; any other value leaves it centred on the unit.
            switch (facingDir[ballHolder]) {
                case 0:
                    screenX += playerWidth * 4 / 7;
                    screenY += 2 * playerHeight / 6;
                    break;
                case 1:
                    screenX += playerWidth * 6 / 8;
                    screenY += 2 * playerHeight / 4;
                    break;
                case 2:
                    screenX += playerWidth * 5 / 6;
                    screenY += 4 * playerHeight / 5;
                    break;
                case 3:
                    screenX += playerWidth * 2 / 3;
                    screenY += 7 * playerHeight / 8;
                    break;
                case 4:
                    screenX += playerWidth * 1 / 2;
                    screenY += 7 * playerHeight / 8;
                    break;
                case 5:
                    screenX += playerWidth * 1 / 5;
                    screenY += 7 * playerHeight / 8;
                    break;
                case 6:
                    screenX += playerWidth * 1 / 6;
                    screenY += 4 * playerHeight / 5;
                    break;
                case 7:
                    screenX += playerWidth * 2 / 8;
                    screenY += 2 * playerHeight / 4;
                    break;
            }
        } else {
            // Raises the ball as ballAltitude grows, capped at playerHeight. For example, 35000
            // with playerHeight of 24 gives a 12-pixel rise.
            liftY = (ballAltitude * playerHeight) / 70000;
            if (liftY > playerHeight) {
                liftY = playerHeight;
            }
            screenX = getBallX() - getCameraX();
            screenY = getBallY() - getCameraY();
            if (ballAltitude > 40000) {
                ballFrame = 2;
            } else if (ballAltitude > 20000) {
                ballFrame = 1;
            }
        }
        if (isVisible(screenX, screenY, width, height)) {
            {
                // Frame 3 is the shadow, centred on the ball and offset 2 pixels right and down.
                int shadowX = screenX - (getSpriteWidth(3) - ballWidth) / 2 + 2, shadowY = screenY - (getSpriteHeight(3) - ballHeight) / 2 + 2;
                clipTopArea(g);

                drawFrame(g, this.spriteImage, spriteRects, 3, shadowX, shadowY);
            }

            // width and height are reused here as the draw position of the ball frame.
            width = screenX - (getSpriteWidth(ballFrame) - ballWidth) / 2;
            height = screenY - (getSpriteHeight(ballFrame) - ballHeight) / 2 - liftY;
            clipTopArea(g);
            drawFrame(g, this.spriteImage, spriteRects, ballFrame, width, height);
        }
    }

    public void drawBackdrop(Graphics g) {
        fillRegion(g, 64, 64, 256, 512, 124, 132, 148);
    }

    public void drawTerrain(Graphics g) {
        int fromY = getCameraY() / 32;
        int fromX = getCameraX() / 32;
        int shY = getCameraY() - fromY * 32;
        int shX = getCameraX() - fromX * 32;
        int toY = 2;
        int toX = fromX + 5 + 1;
        if ((toX - fromX) * 32 - shX < 176) {
            toX++;
        }
        if (fromY < toY) {
            for (int j = fromY; j < toY; j++) {
                for (int i = fromX; i < toX; i++) {
                    int x = (i - fromX) * 32 - shX;
                    int y = (j - fromY) * 32 - shY;

                    int tile = -1;
                    g.setClip(x, y, 32, 32);
                    if (j == 0) {
                        if (i < 3) {
                            tile = 7 + i % 3;
                        } else if (i < 5) {
                            tile = 7 + 6;
                        } else {
                            tile = 7 + (i - 5) % 3;
                        }
                    } else {
                        if (i < 3) {
                            tile = 7 + 3 + i % 3;
                        } else if (i == 3) {
                            tile = -2;
                        } else if (i == 4) {
                            tile = -1;
                        } else {
                            tile = 7 + 3 + (i - 5) % 3;
                        }
                    }
                    clipTopArea(g);
                    if (tile >= 0) {
                        drawFrame(g, spriteImage, spriteRects, TEX_TILE_START + tile, x, y);
                    } else {
                        g.setColor(124, 132, 148);
                        g.fillRect(x, y, 32, 32);
                        g.setColor(0, 0, 0);
                        g.fillRect(x, y, 32, (32) / 2);
                        if (tile == -2) {
                            for (int dy = 0; dy < (32) / 2; dy += 2) {
                                g.fillRect(x, y + dy + (32) / 2, (32) / 2 - dy, 2);
                            }
                        }
                    }
                }
            }

        }
    }

    public void setTeamColor(Graphics g, int slot, int strength) {
        // Team 0 takes its colour from homeShirt and the other team from awayShirt. An id
        // outside 0 to 7 leaves the current colour unchanged.
        int teamId = (getTeam(slot) == 0 ? homeShirt : awayShirt);
        if (strength == 0) {
            switch (teamId) {
                case 0:
                    g.setColor(8, 150, 228);
                    break;

                case 1:
                    g.setColor(255, 190, 00);
                    break;

                case 2:
                    g.setColor(150, 60, 140);
                    break;

                case 3:
                    g.setColor(0, 232, 0);
                    break;

                case 4:
                    g.setColor(255, 255, 255);
                    break;

                case 5:

                    g.setColor(190, 0, 210);
                    break;

                case 6:
                    g.setColor(0, 0, 255);
                    break;

                case 7:
                    g.setColor(120, 120, 120);
                    break;
            }

        } else {
            switch (teamId) {
                case 0:
                    g.setColor(255, 255, 255);
                    break;

                case 1:
                    g.setColor(255, 190, 00);
                    break;

                case 2:
                    g.setColor(255, 255, 00);
                    break;

                case 3:
                    g.setColor(0, 232, 0);
                    break;

                case 4:
                    g.setColor(255, 0, 0);
                    break;

                case 5:

                    g.setColor(190, 0, 210);
                    break;

                case 6:
                    g.setColor(0, 0, 255);
                    break;

                case 7:
                    g.setColor(0, 0, 0);
                    break;
            }
        }
    }

    public void setShadeColor(Graphics g, int slot, int strength) {
        int teamSlot = slot;
        int colVar = strength * 40;
        int paletteIndex = 0;

        if (slot >= 4) {
            teamSlot -= 4;
            paletteIndex = (teamSlot + awayShirt) * 9 % 5;

        } else {
            paletteIndex = (teamSlot + homeShirt) * 9 % 5;
        }

        switch (paletteIndex) {
            case 0:
                g.setColor(colVar, colVar, colVar);
                break;

            case 1:
                g.setColor(255, colVar, colVar);
                break; // pink

            case 2:
                g.setColor(255, 255, 21 + colVar);
                break; // yellow

            case 3:
                g.setColor(168, 56, 00);
                break; // brown

            case 4:

                g.setColor(242, 142 + colVar, colVar / 2);
                break; // sand color
        }
    }

    public void fillRegion(Graphics g, int x1, int y1, int x2, int y2, int red, int green, int blue) {
        // clip to the screen
        x1 -= getCameraX();
        y1 -= getCameraY();

        x2 -= getCameraX();
        y2 -= getCameraY();
        if (x1 < 0) {
            x1 = 0;
        }
        if (x2 > 176) {
            x2 = 176;
        }
        if (y1 < 0) {
            y1 = 0;
        }
        if (y2 > fieldDepth) {
            y2 = fieldDepth;
        }
        x2 -= x1;
        y2 -= y1;
        if (x2 > 0) {
            if (y2 > 0) {
                clipTopArea(g);
                g.setColor(red, green, blue);
                g.fillRect(x1, y1, x2, y2);
            }
        }

    }

    /**
     * tile is relative to TEX_TILE_START, and tileX and tileY are tile cells, not pixels.
     */
    public void drawTileSprite(Graphics g, int tileX, int tileY, int tile) {
        tile += TEX_TILE_START;
        int x = 32 * tileX, y = 32 * tileY;

        x -= getCameraX();
        y -= getCameraY();
        clipTopArea(g);
        drawFrameInRect(g, spriteImage, spriteRects, tile, x, y, 32, 32);
    }

    public void drawBorders(Graphics g) {
        fillRegion(g, 0, 64, 64, 512, 90, 100, 110);
        fillRegion(g, 64, 64, 80, 160, 90, 100, 110);
    }

    public void drawPitchLines(Graphics g) {
        int x, y;
        // upper
        y = 270;
        fillRegion(g, 0, y, 96, y + 3, 202, 204, 208);
        fillRegion(g, 160, y, 256, y + 3, 202, 204, 208);

        x = 96;
        y = 61;
        fillRegion(g, x, y, x + 64, y + 3, 202, 204, 208);

        x = 64;
        y += 64;
        fillRegion(g, x, y, x + 128, y + 3, 202, 204, 208);

        y = 64;
        fillRegion(g, x, y, x + 3, y + 64, 202, 204, 208);
        x += 128;
        fillRegion(g, x, y, x + 3, y + 64, 202, 204, 208);

        // bottom
        x = 96;
        y = 477;
        fillRegion(g, x, y, x + 64, y + 3, 202, 204, 208);

        x = 64;
        y -= 64;
        fillRegion(g, x, y, x + 128, y + 3, 202, 204, 208);
        fillRegion(g, x, y, x + 3, y + 64, 202, 204, 208);
        x += 128;
        fillRegion(g, x, y, x + 3, y + 64, 202, 204, 208);
    }

    public void drawWorld(Graphics g) {
        clipTopArea(g);
        drawBackdrop(g);
        drawTerrain(g);
        drawBorders(g);
        drawPitchLines(g);
        drawTileSprite(g, 1, 3, 0);
        drawTileSprite(g, 3, 7, 3);
        drawTileSprite(g, 4, 7, 4);
        drawTileSprite(g, 3, 8, 5);
        drawTileSprite(g, 4, 8, 6);
        drawTileSprite(g, 5, 4, 1);
        drawTileSprite(g, 6, 4, 2);
        drawTileSprite(g, 2, 11, 1);
        drawTileSprite(g, 3, 11, 2);
        drawTileSprite(g, 1, 11, 0);
        drawTileSprite(g, 7, 9, 0);
        drawTileSprite(g, 2, 6, 1);
        drawTileSprite(g, 3, 6, 2);
    }

    public void drawForeground(Graphics g) {
        int fromY = getCameraY() / 32;
        int fromX = getCameraX() / 32;
        int shY = getCameraY() - fromY * 32;
        int shX = getCameraX() - fromX * 32;
        int toY = fromY + fieldDepth / 32 + 1;
        int toX = fromX + 5 + 1;

        if ((toY - fromY) * 32 - shY < fieldDepth) {
            toY++;
        }

        if ((toX - fromX) * 32 - shX < 176) {
            toX++;
        }

        if (fromY < 13) {
            fromY = 13;
        }
        if (toY > 15) {
            toY = 15;
        }
        if (fromY < toY) {
            for (int j = fromY; j < toY; j++) {
                for (int i = fromX; i < toX; i++) {
                    if (i < 3 || i > 4) {
                        int tile = -1;
                            if (j == 13) {
                            tile = TEX_TILE_SKY;
                        } else {
                            tile = TEX_TILE_FIRST;
                        }
                        drawTileSprite(g, i, j, tile);
                    }
                }
            }
        }

        // left and right- walls
        int x = 0;
        int y = 416;
        fillRegion(g, x, y, x + 5, y + 64, 0, 0, 0);
        x = 251;
        fillRegion(g, x, y, x + 5, y + 64, 0, 0, 0);
        // bottom
        x = 96;
        y += 2;
        fillRegion(g, x, y, x + 64, y + 3, 0, 0, 0);
        y += 16;
        fillRegion(g, x, y, x + 64, y + 2, 0, 0, 0);

        {
            int iconX = 224 - getSpriteWidth(TEX_ICON_STOPWATCH) / 2 - getCameraX(), iconY = y - getCameraY();
            if (isVisible(iconX, iconY, getSpriteWidth(TEX_ICON_STOPWATCH), getSpriteHeight(TEX_ICON_STOPWATCH))) {
                drawFrame(g, this.spriteImage, spriteRects, TEX_ICON_STOPWATCH, iconX, iconY);
            }
        }

        drawTileSprite(g, 5, 15, 24);
        drawTileSprite(g, 6, 15, 25);
        drawTileSprite(g, 7, 15, 26);
        drawTileSprite(g, 0, 15, 27);

        drawEdges(g);
    }

    public void drawEdges(Graphics g) {
        int fromY = getCameraY() / 32;
        int fromX = getCameraX() / 32;
        int shY = getCameraY() - fromY * 32;
        int shX = getCameraX() - fromX * 32;
        int toY = fromY + fieldDepth / 32 + 1;
        int toX = fromX + 5 + 1;

        if ((toY - fromY) * 32 - shY < fieldDepth) {
            toY++;
        }
        if ((toX - fromX) * 32 - shX < 176) {
            toX++;
        }
        int shift = 0;

        if (fromY % 2 == 1) {
            shift = 32;
        }
        int rowParity = fromY % 2;
        int stop = toY + rowParity;

        // test to spare CPU cycles
        // vertical
        if (fromX <= 0 || toX >= 8) {
            for (int j = fromY; j < stop; j = j + 2) {
                if (j - (rowParity) <= 13) {
                    int y = (j - fromY) * 32 - shY - shift;
                    int height = 64;

                    // j - rowParity is always even, so the last pair begins at row 12. It is cut to one
                    // tile there, leaving row 13 to drawForeground's sky tiles.
                    if (j - (rowParity) == 12) {
                        height = 32;
                    }
                    if (fromX <= 0) {
                        {
                            int borderWidth = getSpriteWidth(TEX_TILE_FIELDBORDER);

                            clipTopArea(g);
                            drawFrameInRect(g, spriteImage, spriteRects, TEX_TILE_FIELDBORDER, 0 - shX, y, borderWidth, height);
                        }
                    }

                    if (toX >= 8) {
                        {
                            int borderWidth = getSpriteWidth(TEX_ICON_WINGBORDER);

                            clipTopArea(g);
                            drawFrameInRect(g, spriteImage, spriteRects, TEX_ICON_WINGBORDER, (7 - fromX) * 32 - shX + 32 - getSpriteWidth(TEX_ICON_WINGBORDER), y, borderWidth, height);
                        }
                    }
                }
            }
        }
    }

    public void drawLoadingScreen(Graphics g) {
        // redraw background
        if (!backgroundDrawn) {
            // render basic background
            drawBackground(g);
            backgroundDrawn = true;
        }
        drawProgressBar(g);

        if (nextState == 0) {
            if (vsImage != null) {
                if (shirtIconImage != null) {
                    // shirtIconImage holds 9 frames side by side. The two icons are centred at x 44
                    // and x 132, a quarter and three quarters of the screen.
                    int iconWidth = shirtIconImage.getWidth() / 9;
                    int iconHeight = shirtIconImage.getHeight();
                    int bgWidth = vsImage.getWidth();
                    int bgHeight = vsImage.getHeight();

                    int ox = 44 - iconWidth / 2;
                    int oy = (208 - iconHeight) / 2;

                    setSmallFont(g);

                    // pick the result text by the second team
                    int labelIndex = 0;
                    // awayShirt 0 to 1 selects string 55, 2 to 4 selects 56, and 5 and up
                    // selects 57.
                    if (awayShirt < 2) {
                        labelIndex = 0;
                    } else if (awayShirt < 5) {
                        labelIndex = 1;
                    } else {
                        labelIndex = 2;
                    }

                    clipFullScreen(g);

                    drawOutlinedText(g, loadStringResource(homeShirt), ox, oy - lineHeight - 2, 0);
                    drawIconFrame(g, ox, oy, homeShirt);

                    clipFullScreen(g);
                    drawIconFrame(g, 132 - iconWidth / 2, oy, awayShirt);

                    clipFullScreen(g);
                    int px = 132 + iconWidth / 2 - g.getFont().stringWidth(loadStringResource(awayShirt)), py = oy + iconHeight + 2;
                    drawOutlinedText(g, loadStringResource(awayShirt), px, py, 0);


                    clipFullScreen(g);

                    px = 132 + iconWidth / 2 - g.getFont().stringWidth(loadStringResource(55 + labelIndex));
                    py = py + lineHeight;
                    drawOutlinedText(g, loadStringResource(55 + labelIndex), px, py, 0);


                    clipFullScreen(g);


                    ox = (176 - bgWidth) / 2;
                    oy = (208 - bgHeight) / 2;
                    g.drawImage(vsImage, ox, oy, Graphics.TOP | Graphics.LEFT);
                }
            }
        }


    }

    public void drawBackground(Graphics g) {
        int width, height, x, y;
        clipFullScreen(g);

        g.setColor(243, 152, 24);
        g.fillRect(0, 0, 176, 208);

        // lighter vertical stripes
        for (int i = 0; i < 3; i++) {
            width = (3 - i) * 176 / 10 / 3;
            height = 204;
            x = 14 + i * 176 / 8 - width / 2;
            y = 2;

            g.setColor(249, 204 - 10 * i, 140 - 25 * i);
            g.fillRect(x, y, width, height);
        }
    }

    private void clampScroll() {
        if (getCameraX() < 0) {
            scrollX = 0;
        }
        if (getCameraX() > 80) {
            scrollX = 10240;
        }
        if (getCameraY() < 0) {
            scrollY = 0;
        }
        if (getCameraY() > 512 - fieldDepth) {
            scrollY = 512 - fieldDepth << (7);
        }
    }

    private void updateScroll(int delta) {
        int focusX = 0;
        int focusY = 0;
        int speedMax = 225 * 16;
        int acceleration = 80;
        int snapToTarget = 0;

        if (gameState == STATE_DUEL || gameState == STATE_DUEL_LINEUP) {
            focusX = (centerX(duelPlayers[0]) + centerX(duelPlayers[1])) / 2;
            focusY = ((centerY(duelPlayers[0]) + centerY(duelPlayers[1])) / 2) - playerHeight / 2;
        } else {
            if (gameState == 6) {
                focusX = centerX(chargeIndex);
                focusY = centerY(chargeIndex);
            } else {
                focusX = getBallCenterX();
                focusY = getBallCenterY();
                if (ballHeld) {
                    if (isHomeTeam(ballHolder)) {
                        acceleration = 30;
                        speedMax = speedMax / 2;
                    }
                }
            }
        }
        if (gameState == STATE_DUEL || gameState == 6 || gameState == 3) {
            snapToTarget = 1;
        }
        // center
        cameraTargetX = focusX - 88;
        cameraTargetY = focusY - fieldDepth / 2;

        // A jump writes the target in the same << 7 fixed point as scrollX and scrollY, and leaves
        // the speeds in scrollSpeedX and scrollSpeedY as they were.
        if (snapToTarget != 0) {
            scrollX = cameraTargetX << (7);
            scrollY = cameraTargetY << (7);
        } else {
            // Each call adds acceleration * delta / 10 to the camera speeds
            // toward the target, e.g. 80 * 50 / 10 = 400 when delta is 50.
            if (getCameraX() < cameraTargetX) {
                scrollSpeedX += acceleration * delta / 10;
            }
            if (getCameraX() > cameraTargetX) {
                scrollSpeedX -= acceleration * delta / 10;
            }
            if (getCameraY() < cameraTargetY) {
                scrollSpeedY += acceleration * delta / 10;
            }
            if (getCameraY() > cameraTargetY) {
                scrollSpeedY -= acceleration * delta / 10;
            }

            // clamp speed
            if (scrollSpeedX > speedMax) {
                scrollSpeedX = speedMax;
            }
            if (scrollSpeedX < -speedMax) {
                scrollSpeedX = -speedMax;
            }
            if (scrollSpeedY > speedMax) {
                scrollSpeedY = speedMax;
            }
            if (scrollSpeedY < -speedMax) {
                scrollSpeedY = -speedMax;
            }

            if (scrollSpeedX > 0 && getCameraX() < cameraTargetX) {
                scrollX += scrollSpeedX * delta * 32 / 24 / 192;
                if (getCameraX() > cameraTargetX) {
                    scrollX = cameraTargetX << (7);
                }
            } else if (scrollSpeedX < 0 && getCameraX() > cameraTargetX) {
                scrollX += scrollSpeedX * delta * 32 / 24 / 192;
                if (getCameraX() < cameraTargetX) {
                    scrollX = cameraTargetX << (7);
                }
            }

            if (scrollSpeedY > 0 && getCameraY() < cameraTargetY) {
                scrollY += scrollSpeedY * delta * 32 / 24 / 192;
                if (getCameraY() > cameraTargetY) {
                    scrollY = cameraTargetY << (7);
                }
            } else if (scrollSpeedY < 0 && getCameraY() > cameraTargetY) {
                scrollY += scrollSpeedY * delta * 32 / 24 / 192;
                if (getCameraY() < cameraTargetY) {
                    scrollY = cameraTargetY << (7);
                }
            }
        }
        clampScroll();
    }


    private int absValue(int val) {
        if (val < 0) {
            return -val;
        }
        return val;
    }

    private boolean canTakeBall(int slot) {
        boolean inView = isBallAtFeet(slot);
        boolean consider = true;
        // The last pick is skipped while regrabTimer is set. During cooldown, a unit counts only when
        // getTeamSlot is 0 and randomInt(4) is above 0.
        if (lastBallHolder == slot && regrabTimer != 0) {
            consider = false;
        }
        if (inView && consider) {
            if (cooldown != 0) {
                if (getTeamSlot(slot) == 0 && randomInt(4) > 0) {
                } else {
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Same as canTakeBall, but without the cooldown rule.
     */
    private boolean canTouchBall(int slot) {
        boolean near = isBallAtFeet(slot);

        if (lastBallHolder == slot && regrabTimer != 0) {
            return false;
        }
        if (near) {
            return true;
        }

        return false;
    }

    private boolean isBallAtFeet(int slot) {
        // Compares the ball centre with a point three quarters down the unit. The X limit is a
        // quarter of the combined widths and the Y limit a third of the combined heights.
        int dx = absValue(getBallX() + ballWidth / 2 - (getPlayerX(slot) + playerWidth / 2));
        int dy = absValue(getBallY() + ballHeight / 2 - (getPlayerY(slot) + 3 * playerHeight / 4));

        if (dx < (playerWidth + ballWidth) / 4 && dy < (playerHeight + ballHeight) / 3) {
            return true;
        }
        return false;
    }

	private boolean handleBounds()
	{
		boolean bounced = false;
		boolean crossingGoalLine = false;
		if(	this.getBallCenterX() > 96 && this.getBallCenterX() < 160 )
		{
			if( this.getBallY() > 42 && this.getBallY() < 64 )
			{
				if( this.getBallY() + ballHeight < 64 )
				{
					// ball is inside the top goal
					if( goalResult == 0 && gameState == 0 && (minutes > 0 || seconds > 0) )
					{
						bannerClock = 0;
						goalBannerMode = 2;
						scores[0]++;
						SoundManager.playGoal();
						goalResult = 1;
						footerHoldTime = 0;
						stateTime = 0;
						// Only the top goal queues event 68 and adds 100 to goalScore.
						addEvent( 68, -1 );
						goalScore += 100;
					}
					else
						bounced = true;
				}
				else
					crossingGoalLine = true;
			}
			else if( this.getBallY() + ballHeight > 480 && this.getBallY() + ballHeight < 512 )
			{
				if( this.getBallY() > 480 )
				{
					// ball is inside the bottom goal
					if( goalResult == 0 && gameState == 0 && (minutes > 0 || seconds > 0) )
					{
						bannerClock = 0;
						goalBannerMode = 2;
						scores[1]++;
						SoundManager.playGoal();
						goalResult = 2;
						footerHoldTime = 0;
						stateTime = 0;
					}
					else
						bounced = true;
				}
				else
					crossingGoalLine = true;
			}
			else if( goalResult != 0 )
				bounced = true;
		}
		else if( goalResult != 0 )
			bounced = true;
		if( bounced )
		{
			this.ballAltitude = 0;
			this.ballLiftSpeed = 0;
			this.ballSpeedX = 0;
			this.ballSpeedY = 0;
			this.curlX = 0;
			this.curlY = 0;
			this.flightTimeLeft = 0;
			bounced = true;
		}
		if( goalResult == 0 && !crossingGoalLine )
		{
			// bounce off the side lines
			if( this.getBallX() < 16 )
			{
				bounced = true;
				this.ballXFixed = 2048;
				this.ballSpeedX = -this.ballSpeedX;
				this.curlX = -this.curlX;
			}
			else if( this.getBallX() + ballWidth > 240 )
			{
				bounced = true;
				this.ballXFixed = (240 - ballWidth) << 7;
				this.ballSpeedX = -this.ballSpeedX;
				this.curlX = -this.curlX;
			}
			// bounce off the goal lines
			if( this.getBallY() < 64 )
			{
				bounced = true;
				this.ballYFixed = 8192;
				this.ballSpeedY = -this.ballSpeedY;
				this.curlY = -this.curlY;
			}
			else if( this.getBallY() > 480 - ballHeight )
			{
				bounced = true;
				this.ballYFixed = (480 - ballHeight) << 7;
				this.ballSpeedY = -this.ballSpeedY;
				this.curlY = -this.curlY;
			}
			if( bounced )
				SoundManager.playCrash();
		}
		return bounced;
	}

	private void aimTowards( final int receiver )
	{
		int passDistance = this.estimateDistance( receiver, this.ballHolder );
		// Leads the receiver by adding its current speed times passDistance/5120 to its position.
		int targetX = this.getPlayerX( receiver ) + passDistance * this.velocityX[receiver] / 1024 / 5;
		int targetY = this.getPlayerY( receiver ) + passDistance * this.velocityY[receiver] / 1024 / 5;
		int toTargetX = targetX - this.getPlayerX( this.ballHolder );
		int toTargetY = targetY - this.getPlayerY( this.ballHolder );
		int speedX = 5 * getDirectionX( 2 );
		int speedY = 5 * getDirectionX( 2 );
		int dx = absValue( toTargetX );
		int dy = absValue( toTargetY );
		// shorten the minor component until the speed ratio matches the distance ratio
		if( dx > dy )
		{
			if( dy == 0 )
				speedY = 0;
			else
			{
				// For dx 100 and dy 50 this is 2048, so speedY drops in steps of 64 until
				// speedX/speedY reaches 2. speedY > 0 is tested first, so the division never
				// sees zero.
				int targetRatio = 1024 * dx / dy;
				while( speedY > 0 && 1024 * speedX / speedY < targetRatio )
					speedY -= 64;
			}
		}
		else if( dx < dy )
		{
			if( dx == 0 )
				speedX = 0;
			else
			{
				int targetRatio = 1024 * dy / dx;
				while( speedX > 0 && 1024 * speedY / speedX < targetRatio )
					speedX -= 64;
			}
		}
		if( toTargetX < 0 )
			speedX = -speedX;
		if( toTargetY < 0 )
			speedY = -speedY;
		this.launch( speedX, speedY, 0 );
	}

	private void launch( int speedX, int speedY, final int chargeLevel )
	{
		int curlDir = 0;
		int dirX = 0;
		int dirY = 0;
		// a charged shot lifts the ball and curls it sideways to its direction
		if( chargeLevel > 0 )
		{
			curlDir = wantedDir[this.ballHolder];
			if( curlDir == 0 || curlDir == 4 )
			{
				curlDir = this.getBallX() + this.ballWidth / 2 < 128 ? 2 : 6;
			}
			else
			{
				if( this.isHomeTeam( this.ballHolder ) )
				{
					if( curlDir > 4 )
						curlDir = (curlDir + 2) % 8;
					else if( curlDir < 4 )
						curlDir = (curlDir + 6) % 8;
				}
				else
				{
					if( curlDir > 4 )
						curlDir = (curlDir + 6) % 8;
					else if( curlDir < 4 )
						curlDir = (curlDir + 2) % 8;
				}
			}
			dirX = getDirectionX( curlDir );
			dirY = this.getDirectionY( curlDir );
			// Only charged shots set ballLiftSpeed. A pass keeps the old value, which is zero while
			// dribbling.
			ballLiftSpeed = 300 * chargeLevel + this.randomInt( 700 * chargeLevel );
			if( ballLiftSpeed > 70000 )
				ballLiftSpeed = 70000;
		}
		// cap the ball speed
		this.ballSpeedCap = approxDistance( speedX, speedY );
		// ballSpeedCap also bounds each speed component in updatePhysics while the curl acts.
		if( ballSpeedCap > 6 * getDirectionX( 2 ) )
			ballSpeedCap = 6 * getDirectionX( 2 );
		// With chargeLevel 0, dirX and dirY stay 0, so there is no curl.
		this.curlX = 16 * chargeLevel * dirX / 100;
		this.curlY = 16 * chargeLevel * dirY / 100;
		this.ballSpeedX = speedX;
		this.ballSpeedY = speedY;
	}

	private void updatePhysics( final int deltaTime )
	{
		if( ballHeld && !this.isAlive( ballHolder ) )
			ballHeld = false;
		if( this.ballHeld )
			this.autoSwitchDelay = 0;
		else
			this.autoSwitchDelay = this.decayTowardZero( this.autoSwitchDelay, deltaTime );
		this.checkSwitchPlayer();
		if( this.ballHeld )
		{
			// the ball stays at the feet of the player holding it
			this.ballAltitude = 0;
			this.ballLiftSpeed = 0;
			this.ballXFixed = this.playerXFixed[this.ballHolder] + ((playerWidth - ballWidth) / 2 << 7);
			this.ballYFixed = this.playerYFixed[this.ballHolder] + ((playerHeight - ballHeight) / 2 << 7);
			// throwState 2 fires the kick. Value 1, below, keeps charging.
			if( this.throwState[this.ballHolder] == 2 )
			{
				SoundManager.playKick();
				int passTarget = this.findPassTarget( this.ballHolder );
				this.lastBallHolder = this.ballHolder;
				this.ballHeld = false;
				if( this.chargeTime >= 300 || passTarget == -1 )
				{
					// shot: strength grows with the time the key was held
					int speedX = 5 * (this.chargeTime / 2 + 600) * getDirectionX( wantedDir[this.ballHolder] ) / 1200;
					int speedY = 5 * (this.chargeTime / 2 + 600) * this.getDirectionY( wantedDir[this.ballHolder] ) / 1200;
					int extraHold = this.chargeTime - 300;
					// Flight time runs from 1500 to 3000, so regrabTimer runs from 1600 down to 800 and
					// never divides by zero.
					this.flightTimeLeft = 1500 + 1500 * this.chargeTime / 1200;
					this.flightTime = this.flightTimeLeft;
					this.regrabTimer = 2400000 / this.flightTimeLeft;
					this.cooldown = this.flightTimeLeft / 2;
					if( extraHold < 0 )
						extraHold = 0;
					// Curl grows with the square of the hold past 300. chargeTime 750 gives holdPercent
					// 50 and chargeLevel 25, and 1200 gives 100.
					int holdPercent = 100 * extraHold / 900;
					int chargeLevel = holdPercent * holdPercent / 100;
					if( chargeLevel > 100 )
						chargeLevel = 100;
					this.launch( speedX, speedY, chargeLevel );
					// 500 locks the kicker: updateFacing ignores input until updatePlayer counts it
					// down.
					this.attackTimer[this.ballHolder] = 500;
					this.attackDamage[this.ballHolder] = 0;
				}
				else
				{
					// short press: pass to a team mate
					this.chargeTime = 1200;
					this.flightTimeLeft = 1500 + 1500 * this.chargeTime / 1200;
					this.flightTime = this.flightTimeLeft;
					this.regrabTimer = 2400000 / this.flightTimeLeft;
					this.autoSwitchDelay = this.flightTime;
					this.aimTowards( passTarget );
					this.attackTimer[this.ballHolder] = 500;
					this.attackDamage[this.ballHolder] = 0;
					this.cooldown = 0;
				}
			}
			if( this.throwState[this.ballHolder] == 1 )
			{
				if( this.chargeTime < 1200 )
				{
					// speedBoostTimer, started by a pickup in checkPickups, doubles the charge rate.
					if( this.speedBoostTimer[this.ballHolder] > 0 )
						this.chargeTime += 2 * deltaTime;
					else
						this.chargeTime += deltaTime;
				}
				if( this.chargeTime > 1200 )
					this.chargeTime = 1200;
			}
		}
		else
		{
			int newX;
			int newY;
			int keepGoing = 1;
			newX = this.ballXFixed;
			newY = this.ballYFixed;
			this.chargeTime = 0;
			if( this.flightTimeLeft > 0 )
			{
				// flightTime is the whole flight time, so over a full flight the curl adds about
				// curlX in total.
				this.ballSpeedX += this.curlX * deltaTime / this.flightTime;
				this.ballSpeedY += this.curlY * deltaTime / this.flightTime;
				if( this.ballSpeedX > ballSpeedCap )
					this.ballSpeedX = ballSpeedCap;
				if( this.ballSpeedX < -ballSpeedCap )
					this.ballSpeedX = -ballSpeedCap;
				if( this.ballSpeedY > ballSpeedCap )
					this.ballSpeedY = ballSpeedCap;
				if( this.ballSpeedY < -ballSpeedCap )
					this.ballSpeedY = -ballSpeedCap;
				newX = this.ballXFixed + getFlightSpeedX() * deltaTime * 32 / 24 / 192;
				newY = this.ballYFixed + getFlightSpeedY() * deltaTime * 32 / 24 / 192;
				this.flightTimeLeft -= deltaTime;
				if( this.flightTimeLeft <= 0 )
				{
					this.flightTimeLeft = 0;
					this.ballSpeedX = 0;
					this.ballSpeedY = 0;
				}
				this.ballAltitude += this.ballLiftSpeed * deltaTime / 1000;
				if( this.ballAltitude < 0 )
				{
					if( this.ballLiftSpeed < -10000 )
						this.ballLiftSpeed = -this.ballLiftSpeed / 3;
					this.ballAltitude = 0;
				}
				this.ballLiftSpeed -= deltaTime * 100;
			}
			else
			{
				this.ballAltitude = 0;
				this.ballLiftSpeed = 0;
			}
			int stepsLeftX = (newX >> 7) - this.getBallX();
			int stepsLeftY = (newY >> 7) - this.getBallY();
			int totalStepsX = stepsLeftX;
			int totalStepsY = stepsLeftY;
			// move one pixel at a time along the longer axis so each position is checked
			while( keepGoing != 0 )
			{
				if( absValue( totalStepsX ) > absValue( totalStepsY ) )
				{
					if( stepsLeftX > 0 )
					{
						this.ballXFixed += 128;
						--stepsLeftX;
						// Interpolates y between the previous step's end (ballPrevYFixed) and the
						// target newY. With totalStepsX 4 and stepsLeftX now 3 the result is old*3/4 +
						// new*1/4. totalStepsX is never zero here because its magnitude exceeds that of
						// totalStepsY.
						this.ballYFixed = this.ballPrevYFixed * stepsLeftX / totalStepsX + newY * (totalStepsX - stepsLeftX) / totalStepsX;
					}
					if( stepsLeftX < 0 )
					{
						this.ballXFixed -= 128;
						++stepsLeftX;
						this.ballYFixed = this.ballPrevYFixed * absValue( stepsLeftX ) / absValue( totalStepsX ) + newY * (absValue( totalStepsX ) - absValue( stepsLeftX )) / absValue( totalStepsX );
					}
					if( stepsLeftX == 0 )
					{
						this.ballXFixed = newX;
						this.ballYFixed = newY;
						keepGoing = 0;
					}
				}
				else
				{
					if( stepsLeftY > 0 )
					{
						this.ballYFixed += 128;
						--stepsLeftY;
						// Same interpolation on x, from ballPrevXFixed to newX. When both deltas are
						// zero this branch runs with totalStepsY 0, but only the stepsLeftY == 0 case
						// applies, so nothing divides by zero.
						this.ballXFixed = this.ballPrevXFixed * stepsLeftY / totalStepsY + newX * (totalStepsY - stepsLeftY) / totalStepsY;
					}
					if( stepsLeftY < 0 )
					{
						this.ballYFixed -= 128;
						++stepsLeftY;
						this.ballXFixed = this.ballPrevXFixed * absValue( stepsLeftY ) / absValue( totalStepsY ) + newX * (absValue( totalStepsY ) - absValue( stepsLeftY )) / absValue( totalStepsY );
					}
					if( stepsLeftY == 0 )
					{
						this.ballXFixed = newX;
						this.ballYFixed = newY;
						keepGoing = 0;
					}
				}
				if( this.handleBounds() )
					keepGoing = 0;
				this.checkBallContact( deltaTime );
				if( this.ballHeld )
					keepGoing = 0;
			}
		}
		if( this.regrabTimer > 0 )
		{
			this.regrabTimer -= deltaTime;
			if( this.regrabTimer <= 0 )
				this.regrabTimer = 0;
		}
		if( this.cooldown > 0 )
		{
			this.cooldown -= deltaTime;
			if( this.cooldown <= 0 )
				this.cooldown = 0;
		}
		// The stepping loop interpolates from these saved values, not from ballXFixed and
		// ballYFixed, so they must match where the ball ended.
		this.ballPrevXFixed = this.ballXFixed;
		this.ballPrevYFixed = this.ballYFixed;
	}

	private void clampPosition( final int playerId )
	{
		if( this.getPlayerX( playerId ) < 0 )
			this.playerXFixed[playerId] = 0;
		if( this.getPlayerX( playerId ) > 256 - playerWidth )
			this.playerXFixed[playerId] = (256 - playerWidth) << 7;
		if( this.getPlayerY( playerId ) < 64 - this.playerHeight / 2 )
			this.playerYFixed[playerId] = (64 - this.playerHeight / 2) << 7;
		if( this.getPlayerY( playerId ) > 472 - this.playerHeight )
			this.playerYFixed[playerId] = (480 - this.playerHeight - 8) << 7;
	}

	private void clampMoveTarget( final int playerId )
	{
		if( this.moveTargetX[playerId] < 0 )
			this.moveTargetX[playerId] = 0;
		if( this.moveTargetX[playerId] >> 7 > 256 - playerWidth )
			this.moveTargetX[playerId] = (256 - playerWidth) << 7;
		if( this.moveTargetY[playerId] >> 7 < 64 - this.playerHeight / 2 )
			this.moveTargetY[playerId] = (64 - this.playerHeight / 2) << 7;
		if( this.moveTargetY[playerId] >> 7 > 472 - this.playerHeight )
			this.moveTargetY[playerId] = (472 - this.playerHeight) << 7;
	}

	private void updateFacing( final int playerId, final int deltaTime )
	{
		int leftHeld = this.leftPressed[playerId] || this.upLeftPressed[playerId] || this.downLeftPressed[playerId] ? 1 : 0;
		int rightHeld = this.rightPressed[playerId] || this.upRightPressed[playerId] || this.downRightPressed[playerId] ? 1 : 0;
		int upHeld = this.upPressed[playerId] || this.upLeftPressed[playerId] || this.upRightPressed[playerId] ? 1 : 0;
		int downHeld = this.downPressed[playerId] || this.downRightPressed[playerId] || this.downLeftPressed[playerId] ? 1 : 0;
		int newDir = -1;

		// No steering during a slide or kick lock (attackTimer) or a knockdown (stunTimer).
		if( this.attackTimer[playerId] != 0 || this.stunTimer[playerId] != 0 )
		{
		}
		else
		{
			// opposite keys cancel each other
			if( rightHeld == leftHeld )
				leftHeld = rightHeld = 0;
			if( upHeld == downHeld )
				upHeld = downHeld = 0;
			if( upHeld != 0 )
			{
				if( rightHeld != 0 )
					newDir = 1;
				else if( leftHeld != 0 )
					newDir = 7;
				else
					newDir = 0;
			}
			else if( downHeld != 0 )
			{
				if( rightHeld != 0 )
					newDir = 3;
				else if( leftHeld != 0 )
					newDir = 5;
				else
					newDir = 4;
			}
			else if( rightHeld != 0 )
				newDir = 2;
			else if( leftHeld != 0 )
				newDir = 6;
			this.setDirection( playerId, newDir );
		}
	}

	private void setDirection( final int playerId, final int dirIndex )
	{
		if( dirIndex != -1 )
		{
			this.targetVelocityX[playerId] = this.getVelocityX( dirIndex, playerId );
			this.targetVelocityY[playerId] = this.getVelocityY( dirIndex, playerId );
		}
		if( dirIndex != -1 )
			this.wantedDir[playerId] = dirIndex;
	}

	private int decayTowardZero( final int value, final int delta )
	{
		int remaining = value - delta;
		return remaining > 0 ? remaining : 0;
	}

	private void updatePlayer( final int playerId, final int deltaTime )
	{
		this.pickupFlashTimer[playerId] = this.decayTowardZero( this.pickupFlashTimer[playerId], deltaTime );
		this.aiWaitTimer[playerId] = this.decayTowardZero( this.aiWaitTimer[playerId], deltaTime );
		this.pickupFlashTimer[playerId] = this.decayTowardZero( this.pickupFlashTimer[playerId], deltaTime );
		this.protectTimer[playerId] = this.decayTowardZero( this.protectTimer[playerId], deltaTime );
		this.holdGuardTimer[playerId] = this.decayTowardZero( this.holdGuardTimer[playerId], deltaTime );
		if( this.speedBoostTimer[playerId] > 0 )
		{
			this.speedBoostTimer[playerId] = this.decayTowardZero( this.speedBoostTimer[playerId], deltaTime );
			// When speedBoostTimer expires, the speed targets are recomputed for the current facing.
			if( this.speedBoostTimer[playerId] == 0 )
				this.setDirection( playerId, this.wantedDir[playerId] );
		}
		if( !this.ballHeld || playerId != this.ballHolder )
			this.throwState[playerId] = 0;
		if( this.stunTimer[playerId] > 0 )
		{
			this.stunTimer[playerId] -= deltaTime;
			if( this.stunTimer[playerId] <= 0 )
			{
				this.stunTimer[playerId] = 0;
				this.attackTimer[playerId] = 0;
				this.protectTimer[playerId] = 2000;
				if( this.getTeamSlot( playerId ) != 0 )
				{
					this.targetVelocityX[playerId] = this.getVelocityX( this.facingDir[playerId], playerId );
					this.targetVelocityY[playerId] = this.getVelocityY( this.facingDir[playerId], playerId );
				}
			}
			else
			{
				this.targetVelocityX[playerId] = 0;
				this.targetVelocityY[playerId] = 0;
			}
		}
		else if( this.attackTimer[playerId] > 0 )
		{
			this.attackTimer[playerId] -= deltaTime;
			if( this.attackTimer[playerId] <= 0 )
			{
				if( this.getTeamSlot( playerId ) == 0 )
				{
					this.clearDirections( playerId );
					this.targetVelocityX[playerId] = 0;
					this.targetVelocityY[playerId] = 0;
				}
				else
				{
					this.clearDirections( playerId );
					this.targetVelocityX[playerId] = this.getVelocityX( this.facingDir[playerId], playerId );
					this.targetVelocityY[playerId] = this.getVelocityY( this.facingDir[playerId], playerId );
				}
				this.attackTimer[playerId] = 0;
			}
			this.velocityX[playerId] = this.attackTimer[playerId] * this.targetVelocityX[playerId] / 1400;
			this.velocityY[playerId] = this.attackTimer[playerId] * this.targetVelocityY[playerId] / 1400;
		}
		// start a sliding tackle
		if( this.stunTimer[playerId] == 0 && this.attackTimer[playerId] == 0 && this.attackPressed[playerId] && this.gameState == 0 && this.goalResult == 0 )
		{
			if( this.isVisible( this.getPlayerX( playerId ) - this.getCameraX(), this.getPlayerY( playerId ) - this.getCameraY(), playerWidth, playerHeight ) )
				SoundManager.playTackle();
			this.attackTimer[playerId] = 1400;
			this.attackDamage[playerId] = 40;
			// Twice the normal speed. Copying wantedDir into facingDir fixes the slide direction.
			this.targetVelocityX[playerId] = 4 * this.getVelocityX( this.wantedDir[playerId], playerId ) / 2;
			this.targetVelocityY[playerId] = 4 * this.getVelocityY( this.wantedDir[playerId], playerId ) / 2;
			this.facingDir[playerId] = this.wantedDir[playerId];
			this.attackPressed[playerId] = false;
		}
		if( this.attackTimer[playerId] == 0 && this.stunTimer[playerId] == 0 )
		{
			if( this.velocityX[playerId] != 0 || this.velocityY[playerId] != 0 )
			{
				this.animFrames[playerId] = (this.animFrames[playerId] + deltaTime) % 600;
			}
			// turn the shown facing step by step towards the wanted direction
			if( this.wantedDir[playerId] - this.facingDir[playerId] < 0 )
			{
				if( this.wantedDir[playerId] - this.facingDir[playerId] < -4 )
					this.turnAccum[playerId] += deltaTime;
				else
					this.turnAccum[playerId] -= deltaTime;
			}
			else if( this.facingDir[playerId] - this.wantedDir[playerId] < 0 )
			{
				if( this.facingDir[playerId] - this.wantedDir[playerId] < -4 )
					this.turnAccum[playerId] -= deltaTime;
				else
					this.turnAccum[playerId] += deltaTime;
			}
			else
				this.turnAccum[playerId] = 0;
			int turnSteps = this.turnAccum[playerId] / 120;
			this.turnAccum[playerId] -= turnSteps * 120;
			int turnStep = 0;
			if( turnSteps != 0 )
				turnStep = turnSteps / absValue( turnSteps );
			while( turnSteps != 0 && this.facingDir[playerId] != this.wantedDir[playerId] )
			{
				this.facingDir[playerId] += turnStep;
				this.facingDir[playerId] = (this.facingDir[playerId] + 8) % 8;
				turnSteps -= turnStep;
			}
		}
		// speed changes twice as fast when reversing, and twice again while speedBoostTimer is running
		if( this.velocityX[playerId] < this.targetVelocityX[playerId] )
		{
			int step = this.velocityX[playerId] > 0 ? deltaTime : deltaTime * 2;
			step = this.speedBoostTimer[playerId] > 0 ? 2 * step : step;
			this.velocityX[playerId] += step;
			if( this.velocityX[playerId] > this.targetVelocityX[playerId] )
				this.velocityX[playerId] = this.targetVelocityX[playerId];
		}
		if( this.velocityX[playerId] > this.targetVelocityX[playerId] )
		{
			int step = this.velocityX[playerId] < 0 ? deltaTime : deltaTime * 2;
			step = this.speedBoostTimer[playerId] > 0 ? 2 * step : step;
			this.velocityX[playerId] -= step;
			if( this.velocityX[playerId] < this.targetVelocityX[playerId] )
				this.velocityX[playerId] = this.targetVelocityX[playerId];
		}
		if( this.velocityY[playerId] < this.targetVelocityY[playerId] )
		{
			int step = this.velocityY[playerId] > 0 ? deltaTime : deltaTime * 2;
			step = this.speedBoostTimer[playerId] > 0 ? 2 * step : step;
			this.velocityY[playerId] += step;
			if( this.velocityY[playerId] > this.targetVelocityY[playerId] )
				this.velocityY[playerId] = this.targetVelocityY[playerId];
		}
		if( this.velocityY[playerId] > this.targetVelocityY[playerId] )
		{
			int step = this.velocityY[playerId] < 0 ? deltaTime : deltaTime * 2;
			step = this.speedBoostTimer[playerId] > 0 ? 2 * step : step;
			this.velocityY[playerId] -= step;
			if( this.velocityY[playerId] < this.targetVelocityY[playerId] )
				this.velocityY[playerId] = this.targetVelocityY[playerId];
		}
		this.playerXFixed[playerId] += this.velocityX[playerId] * deltaTime * 32 / 24 / 192;
		this.playerYFixed[playerId] += this.velocityY[playerId] * deltaTime * 32 / 24 / 192;
		this.clampPosition( playerId );
		this.resolveCollisions( playerId );
		this.checkPickups( playerId );
	}

	public void checkPickups( final int playerId )
	{
		for( int i = 0; i < MAX_PICKUPS; ++i )
		{
			if( this.pickupActive[i] )
			{
				int distX = absValue( this.getPlayerX( playerId ) + playerWidth / 2 - this.pickupX[i] );
				int distY = absValue( this.getPlayerY( playerId ) + 3 * playerHeight / 4 - this.pickupY[i] );
				if( distX < 2 * playerWidth / 3 && distY < 2 * playerHeight / 3 )
				{
					if( this.isVisible( this.getPlayerX( playerId ) - this.getCameraX(), this.getPlayerY( playerId ) - this.getCameraY(), playerWidth, playerHeight ) )
						SoundManager.playItem();
					this.pickupActive[i] = false;
					// Targets 0 and 1 restore health from maxHealth. Targets 2 and 3 start
					// speedBoostTimer at 5000, which doubles speed changes and kick charge.
					if( i < 2 )
					{
						this.health[playerId] = this.maxHealth[playerId];
						this.pickupFlashTimer[playerId] = 2000;
						this.pickupKind[playerId] = 0;
						this.setDirection( playerId, this.wantedDir[playerId] );
					}
					else
					{
						this.speedBoostTimer[playerId] = 5000;
						this.pickupFlashTimer[playerId] = 2000;
						this.pickupKind[playerId] = 1;
					}
				}
			}
		}
	}

	public void loadShirtIcons()
	{
		try
		{
			Image strip = Image.createImage( "/shirt_icons.png" );
			int cellWidth = strip.getWidth() / 9;
			for( int i = 0; i < 8; ++i )
			{
				if( this.playerImages[i] == null )
				{
					// cut one cell of the icon strip into its own image
					this.playerImages[i] = Image.createImage( 24, 24 );
					this.playerImages[i].getGraphics().drawImage( strip, -cellWidth * i, 0, Graphics.TOP | Graphics.LEFT );
				}
			}
		}
		catch( Exception exc )
		{
		}
	}

	public void loadCupIcons()
	{
		try
		{
			Image strip = Image.createImage( "/single_cup_icon.png" );
			int cellWidth = strip.getWidth() / 2;
			for( int i = 0; i < 3; ++i )
			{
				if( this.cupIcons[i] == null )
				{
					this.cupIcons[i] = Image.createImage( 24, 24 );
					this.cupIcons[i].getGraphics().drawImage( strip, 0 - cellWidth * i, 0, Graphics.TOP | Graphics.LEFT );
					System.out.println( "ikoni latattu " + i );
				}
			}
		}
		catch( Exception exc )
		{
		}
	}

    /**
     * Queues a message of the given type for a player; two slots, each shown for 1200 ms.
     */
    private void addEvent(int type, int player) {
        eventType[eventWriteIndex] = type;
        eventArg[eventWriteIndex] = player;
        eventTimer[eventWriteIndex] = 1200;
        eventWriteIndex = (eventWriteIndex + 1) % 2;
    }

    /**
     * Checks a player against all others: applies hits, hands the ball over
     * and pushes overlapping players apart.
     */
    private void resolveCollisions(int player) {
        for (int other = 0; other < 8; other++) {
            if (other != player && isAlive(player) && stunTimer[player] == 0 && isAlive(other) && stunTimer[other] == 0) {
                int bouncePercent = 200;
                int distX = absValue(getPlayerX(other) - getPlayerX(player));
                int distY = absValue(getPlayerY(other) - getPlayerY(player));
                int lastDistX = absValue(playerLastX[other] - playerLastX[player]);
                int lastDistY = absValue(playerLastY[other] - playerLastY[player]);
                int minDistX = 2 * playerWidth / 5;
                int minDistY = 2 * playerHeight / 5;
                if (distY < minDistY && distX < minDistX) {
                    touching[player] = true;
                    touching[other] = true;
                    if (getTeam(other) != getTeam(player)) {
                        if (attackTimer[player] > 0 && attackDamage[player] > 0 && canBeHit(other)) {
                            applyDamage(other, attackDamage[player]);
                            if (isHomeTeam(player)) {
                                int event;
                                if (isAlive(other)) {
                                    event = 67;
                                    hitScore += 10;
                                } else {
                                    event = 68;
                                    hitScore += 100;
                                }
                                addEvent(event, player);
                            }
                            attackDamage[player] = 0;
                            if (goalResult == 0 && gameState == 0 && isAlive(other) && isAlive(player)
                                    && getTeam(other) != getTeam(player) && randomInt(10) == 0
                                    && (player == playerIndex || other == playerIndex)) {
                                if (isHomeTeam(player)) {
                                    duelPlayers[0] = player;
                                    duelPlayers[1] = other;
                                } else {
                                    duelPlayers[1] = player;
                                    duelPlayers[0] = other;
                                }
                                duelCount = 2;
                                setMatchState(STATE_DUEL_LINEUP);
                            }
                        }
                        if (attackTimer[other] > 0 && attackDamage[other] > 0 && canBeHit(player)) {
                            applyDamage(player, attackDamage[other]);
                            attackDamage[other] = 0;
                            if (goalResult == 0 && gameState == 0 && isAlive(other) && isAlive(player)
                                    && getTeam(other) != getTeam(player) && randomInt(10) == 0
                                    && (player == playerIndex || other == playerIndex)) {
                                if (isHomeTeam(player)) {
                                    duelPlayers[0] = player;
                                    duelPlayers[1] = other;
                                } else {
                                    duelPlayers[1] = player;
                                    duelPlayers[0] = other;
                                }
                                duelCount = 2;
                                setMatchState(STATE_DUEL_LINEUP);
                            }
                        }
                        if (ballHeld && (ballHolder == player && holdGuardTimer[player] == 0
                                || ballHolder == other && holdGuardTimer[other] == 0)) {
                            int previousHolder = ballHolder;
                            // The ball cannot pass straight back to the player who last lost it
                            // unless regrabTimer is 0.
                            if (ballHolder == player && (lastBallHolder != other || regrabTimer == 0)) {
                                lastBallHolder = player;
                                ballHolder = other;
                            } else if (ballHolder == other && (lastBallHolder != player || regrabTimer == 0)) {
                                lastBallHolder = other;
                                ballHolder = player;
                            }
                            if (previousHolder != ballHolder) {
                                chargeTime = 0;
                                if (getTeamSlot(ballHolder) == 0) {
                                    holdGuardTimer[ballHolder] = 3000;
                                    protectTimer[ballHolder] = 3000;
                                } else {
                                    holdGuardTimer[ballHolder] = 2000;
                                }
                                regrabTimer = 0;
                            }
                        }
                    }
                    int hitVertical = lastDistY >= minDistY && distY < minDistY ? 1 : 0;
                    int hitHorizontal = lastDistX >= minDistX && distX < minDistX ? 1 : 0;
                    int averageVelocityX = (velocityX[player] + velocityX[other]) / 2;
                    int averageVelocityY = (velocityY[player] + velocityY[other]) / 2;
                    if (hitVertical == 0 && hitHorizontal == 0) {
                        hitHorizontal = 1;
                    }
                    if (hitVertical != 0) {
                        if (playerYFixed[player] == playerLastY[player] << 7) {
                            int diff = playerYFixed[other] - playerYFixed[player];
                            if (diff > 0) {
                                playerYFixed[player] -= 256;
                            } else if (diff < 0) {
                                playerYFixed[player] += 256;
                            } else if (player < other) {
                                playerYFixed[player] -= 256;
                            } else {
                                playerYFixed[player] += 256;
                            }
                            playerLastY[player] = playerYFixed[player] >> 7;
                        } else {
                            playerYFixed[player] = playerLastY[player] << 7;
                        }
                        if (playerYFixed[other] == playerLastY[other] << 7) {
                            int diff = playerYFixed[player] - playerYFixed[other];
                            if (diff > 0) {
                                playerYFixed[other] -= 256;
                            } else if (diff < 0) {
                                playerYFixed[other] += 256;
                            } else if (other < player) {
                                playerYFixed[other] -= 256;
                            } else {
                                playerYFixed[other] += 256;
                            }
                            playerLastY[other] = playerYFixed[other] >> 7;
                        } else {
                            playerYFixed[other] = playerLastY[other] << 7;
                        }
                    }
                    if (hitHorizontal != 0) {
                        if (playerXFixed[player] == playerLastX[player] << 7) {
                            int diff = playerXFixed[other] - playerXFixed[player];
                            if (diff > 0) {
                                playerXFixed[player] -= 256;
                            } else if (diff < 0) {
                                playerXFixed[player] += 256;
                            } else if (player < other) {
                                playerXFixed[player] -= 256;
                            } else {
                                playerXFixed[player] += 256;
                            }
                            playerLastX[player] = playerXFixed[player] >> 7;
                        } else {
                            playerXFixed[player] = playerLastX[player] << 7;
                        }
                        if (playerXFixed[other] == playerLastX[other] << 7) {
                            int diff = playerXFixed[player] - playerXFixed[other];
                            if (diff > 0) {
                                playerXFixed[other] -= 256;
                            } else if (diff < 0) {
                                playerXFixed[other] += 256;
                            } else if (other < player) {
                                playerXFixed[other] -= 256;
                            } else {
                                playerXFixed[other] += 256;
                            }
                            playerLastX[other] = playerXFixed[other] >> 7;
                        } else {
                            playerXFixed[other] = playerLastX[other] << 7;
                        }
                    }
                    // With bouncePercent at 200 each velocity becomes about twice the average minus
                    // itself, so the two players roughly swap velocities. Example: 100 and -50
                    // average 25, giving -50 and 100. Odd sums lose a unit to integer division.
                    velocityX[player] += bouncePercent * (averageVelocityX - velocityX[player]) / 100;
                    velocityY[player] += bouncePercent * (averageVelocityY - velocityY[player]) / 100;
                    velocityX[other] += bouncePercent * (averageVelocityX - velocityX[other]) / 100;
                    velocityY[other] += bouncePercent * (averageVelocityY - velocityY[other]) / 100;
                    clampPosition(player);
                    resolveCollisions(player);
                    resolveCollisions(other);
                }
            }
        }
    }

    private void startCharge(int player) {
        chargeIndex = player;
        chargeDelay = 1000;
        cameraShift = playerYFixed[chargeIndex];
        charge = -(randomInt(10) / 2) << 7;
    }

    private void applyDamage(int player, int damage) {
        int opponentTeam = (getTeam(player) + 1) % 2;
        int opponentsDown = 1;
        for (int slot = 0; slot < 4 && opponentsDown != 0; slot++) {
            if (isAlive(4 * opponentTeam + slot)) {
                opponentsDown = 0;
            }
        }
        SoundManager.playHit();
        if (opponentsDown == 0 && isOnScreen(player) && gameState == 0 && goalResult == 0) {
            health[player] -= damage;
        }
        holdGuardTimer[player] = 0;
        clearInput(player);
        if (health[player] <= 0) {
            health[player] = 0;
            knockoutX = getPlayerX(player) + playerWidth / 2;
            knockoutY = getPlayerY(player) + 10 * playerHeight / 8;
            knockoutTimer = 8000;
        } else {
            stunTimer[player] = 2000;
        }
    }

    private boolean isAlive(int player) {
        return health[player] > 0;
    }

    private boolean canBeHit(int player) {
        if (protectTimer[player] == 0 && stunTimer[player] == 0) {
            return true;
        }
        return false;
    }

    private int getVelocityX(int direction, int player) {
        int speed = 100;
        if (speedBoostTimer[player] > 0) {
            speed += 50;
        }
        return speed * getDirectionX(direction) / 100;
    }

    private int getVelocityY(int direction, int player) {
        int speed = 100;
        if (speedBoostTimer[player] > 0) {
            speed += 30;
        }
        return speed * getDirectionY(direction) / 100;
    }

    /**
     * Horizontal component of one of eight directions (0 = up, clockwise), scaled to 60%.
     */
    private int getDirectionX(int direction) {
        int value = 0;
        switch (direction) {
            case 0:
                value = 0;
                break;
            case 1:
                value = 724;
                break;
            case 2:
                value = 1024;
                break;
            case 3:
                value = 724;
                break;
            case 4:
                value = 0;
                break;
            case 5:
                value = -724;
                break;
            case 6:
                value = -1024;
                break;
            case 7:
                value = -724;
                break;
            default:
                break;
        }
        return 60 * value / 100;
    }

    /**
     * Vertical component of one of eight directions (0 = up, clockwise), scaled to 60%.
     */
    private int getDirectionY(int direction) {
        int value = 0;
        switch (direction) {
            case 0:
                value = -1024;
                break;
            case 1:
                value = -724;
                break;
            case 2:
                value = 0;
                break;
            case 3:
                value = 724;
                break;
            case 4:
                value = 1024;
                break;
            case 5:
                value = 724;
                break;
            case 6:
                value = 0;
                break;
            case 7:
                value = -724;
                break;
            default:
                break;
        }
        return 60 * value / 100;
    }

    private boolean isVisible(int x, int y, int width, int height) {
        // True when the rectangle overlaps the playing field, which is 176 wide and fieldDepth
        // tall.
        return x + width > 0 && x < 176 && y + height > 0 && y < fieldDepth;
    }

    private boolean isOnScreen(int player) {
        int drawX = getPlayerX(player);
        int drawY = getPlayerY(player);
        int minX = -6;
        int maxX = minX + 170;
        int minY = -38;
        int maxY = minY + 170;
        int relativeX = drawX - getCameraX();
        int relativeY = drawY - getCameraY();
        return relativeX > minX && relativeX < maxX && relativeY > minY && relativeY < maxY;
    }

    private int getPlayerX(int player) {
        return playerXFixed[player] >> 7;
    }

    private int getPlayerY(int player) {
        return playerYFixed[player] >> 7;
    }

    private int getCameraX() {
        return scrollX >> 7;
    }

    private int getCameraY() {
        return scrollY >> 7;
    }

    private int getBallX() {
        return ballXFixed >> 7;
    }

    private int getBallY() {
        return ballYFixed >> 7;
    }

    private int getBallCenterX() {
        return (ballXFixed >> 7) + ballWidth / 2;
    }

    private int getBallCenterY() {
        return (ballYFixed >> 7) + ballHeight / 2;
    }

    private int getFlightSpeedX() {
        return flightTimeLeft * ballSpeedX / flightTime;
    }

    private int getFlightSpeedY() {
        return flightTimeLeft * ballSpeedY / flightTime;
    }

    // players 0-3 form team 0, players 4-7 team 1
    private int getTeam(int player) {
        if (player < 4) {
            return 0;
        }
        return 1;
    }

    private boolean isHomeTeam(int player) {
        if (getTeam(player) == 0) {
            return true;
        }
        return false;
    }

    private int getTeamSlot(int player) {
        return player % 4;
    }

    private boolean isAwayTeam(int player) {
        return !isHomeTeam(player);
    }

    private void clearDirections(int player) {
        rightPressed[player] = false;
        leftPressed[player] = false;
        upPressed[player] = false;
        downPressed[player] = false;
        upRightPressed[player] = false;
        upLeftPressed[player] = false;
        downRightPressed[player] = false;
        downLeftPressed[player] = false;
    }

    private void clearAttack(int player) {
        throwState[player] = 0;
        attackPressed[player] = false;
    }

    private void clearInput(int player) {
        clearAttack(player);
        clearDirections(player);
    }

    /**
     * Draws the white progress bar at the bottom of the page.
     */
    public void drawProgressBar(Graphics graphics) {
        int barWidth = 88;
        int barHeight = barWidth / 10;
        int barX = (176 - barWidth) / 2;
        int barY = 197 - barHeight;
        int fillWidth = loadProgress * barWidth / 100;
        clipFullScreen(graphics);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(barX, barY, fillWidth, barHeight);
        graphics.drawRect(barX, barY, barWidth, barHeight);
    }

    /**
     * Switches to the given match state and resets the per-state counters.
     */
    public void setMatchState(int state) {
        stateCounter = 0;
        dialogOpen = false;
        switch (state) {
            case 0:
                System.out.println("m_matchState = 0");
                break;
            case 2:
                System.out.println("m_matchState = 2");
                break;
            case 3:
                System.out.println("m_matchState = 3");
                break;
            case 4:
                System.out.println("m_matchState = 4");
                break;
            case 5:
                System.out.println("m_matchState = 5");
                break;
            case 6:
                System.out.println("m_matchState = 6");
                break;
            default:
                System.out.println("m_matchState = " + state);
                break;
        }

        stateReady = false;
        if (state == 1) {
            SoundManager.stopSound();
            SoundManager.playSilence();
        }

        // The cup result is saved before gameState changes. A failure to save is ignored and the
        // state change still goes ahead.
        if (gameMode == 0 && state == 5 && (homeWon || awayWon)) {
            try {
                savedScore = previousScore + goalScore + hitScore + bonus + 1000;
                if (countAlive(1) == 0) {
                    savedScore += 500;
                }

                saveGame("CupSave", homeWon);
            } catch (Exception ex) {
            }
        }

        stateTime = 0;
        gameState = state;
        int score = getScore();
        if (gameMode == 0 && gameState == 5 && (homeWon || awayWon)
                && midlet.highScores != null && midlet.highScores.isQualifying(0, score)) {
            midlet.highScores.insert(0, "", score);
            newHighScore = true;
        } else {
            newHighScore = false;
        }

        for (int i = 0; i < 8; ++i) {
            aiWaitTimer[i] = 0;
        }
    }

    private boolean isInputBlocked() {
        return goalResult != 0 || gameState != STATE_DUEL && gameState != 0;
    }

    /**
     * Function called when key is pressed.
     */
    public synchronized void onKeyPressed(int keyCode, int gameAction) {
        int dialogHandled = 0;
        // In a dialog, key 2 or up scrolls up. Any other key except 0 scrolls down while possible.
        // Key 0, or a key that cannot scroll, falls through to normal handling.
        if (dialogOpen) {
            dialogHandled = 1;
            if (keyCode == Canvas.KEY_NUM0) {
                dialogHandled = 0;
            } else if (keyCode != Canvas.KEY_NUM2 && gameAction != Canvas.UP) {
                if (canScrollDown()) {
                    scrollRequest = 1;
                } else {
                    dialogHandled = 0;
                }
            } else {
                scrollRequest = -1;
            }
        }

        if (dialogHandled == 0) {
            if (screenState == 8) {
                matchOver = true;
                inMatch = false;
                SoundManager.stopSound();
            } else if (screenState == 6) {
                changeScreen(0);
            } else if (screenState == 5) {
                if (gameMode == 0) {
                    changeScreen(6);
                } else {
                    changeScreen(0);
                }
            } else if (screenState == 7) {
                if (gameMode == 0 && homeWon) {
                    if (cupStage == 6) {
                        changeScreen(8);
                    } else {
                        changeScreen(6);
                    }
                } else {
                    matchOver = true;
                    inMatch = false;
                    SoundManager.stopSound();
                }
            } else if (screenState == 6) {
                if (shirtScroll == 1000 * cupStage) {
                    changeScreen(0);
                }
            } else if (screenState == 0) {
                // In states 3 and 6 a key is taken only after stateTime passes 2000. In states 4
                // and 5 it is taken only after 3000.
                if (gameState == 3 && stateTime > 2000) {
                    SoundManager.playWhistle();
                    setMatchState(0);
                } else if (gameState == 6 && stateTime > 2000) {
                    handleDefeat();
                } else if (gameState != 4 && gameState != 5 || stateTime <= 3000) {
                    // A finished round waits past 3000 before resetting, passing 1 to resetGame
                    // only when goalResult is 1.
                    if (goalResult != 0 && stateTime > 3000) {
                        setMatchState(3);
                        if (goalResult == 1) {
                            resetGame(1);
                        } else {
                            resetGame(0);
                        }
                    } else if (gameState == STATE_DUEL) {
                        if (duelPhase == 0 && duelTimer > 2000) {
                            duelPhase = 1;
                            duelTimer = 0;
                        } else if (duelPhase == 1) {
                            if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
                                duelCharge[playerIndex] = 0;
                                duelLeftHeld[playerIndex] = true;
                            }

                            if (duelCharge[playerIndex] == 0 && (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE)) {
                                duelFireHeld[playerIndex] = true;
                            }
                        } else if (duelPhase == 2 && duelTimer >= 2000) {
                            if (findDisabledSlot() != -1) {
                                startCharge(findDisabledSlot());
                                setMatchState(6);
                            } else {
                                setMatchState(3);
                                if (isAlive(duelPlayers[1])) {
                                    resetGame(0);
                                } else {
                                    resetGame(1);
                                }
                            }
                        }
                    } else if (!isInputBlocked()) {
                        if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
                            if (ballHeld && playerIndex == ballHolder) {
                                chargeTime = 0;
                                throwState[playerIndex] = 1;
                            } else {
                                attackPressed[playerIndex] = true;
                            }
                        }

                        if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
                            upPressed[playerIndex] = true;
                        }

                        if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
                            downPressed[playerIndex] = true;
                        }

                        if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
                            rightPressed[playerIndex] = true;
                        }

                        if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
                            leftPressed[playerIndex] = true;
                        }

                        if (keyCode == Canvas.KEY_NUM1) {
                            upLeftPressed[playerIndex] = true;
                        }

                        if (keyCode == Canvas.KEY_NUM3) {
                            upRightPressed[playerIndex] = true;
                        }

                        if (keyCode == Canvas.KEY_NUM7) {
                            downLeftPressed[playerIndex] = true;
                        }

                        if (keyCode == Canvas.KEY_NUM9) {
                            downRightPressed[playerIndex] = true;
                        }

                        keyInput = true;
                    }
                } else if (gameState == 5) {
                    changeScreen(7);
                } else {
                    startMatch(1);
                }
            }
        }
    }

    /**
     * Function called when key is released
     */
    public synchronized void onKeyReleased(int keyCode, int gameAction) {
        if (screenState == 0) {
            if (gameState == STATE_DUEL && duelPhase == 1) {
                if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
                    duelLeftHeld[playerIndex] = false;
                }

                if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
                    duelFireHeld[playerIndex] = false;
                }
            } else {
                if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
                    if (throwState[playerIndex] != 0) {
                        throwState[playerIndex] = 2;
                    }

                    attackPressed[playerIndex] = false;
                }
                if (keyCode == Canvas.KEY_NUM0) {
                    zeroKeyReleased = true;
                }
                if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
                    upPressed[playerIndex] = false;
                }

                if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
                    downPressed[playerIndex] = false;
                }

                if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
                    rightPressed[playerIndex] = false;
                }

                if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
                    leftPressed[playerIndex] = false;
                }

                if (keyCode == Canvas.KEY_NUM1) {
                    upLeftPressed[playerIndex] = false;
                }

                if (keyCode == Canvas.KEY_NUM3) {
                    upRightPressed[playerIndex] = false;
                }

                if (keyCode == Canvas.KEY_NUM7) {
                    downLeftPressed[playerIndex] = false;
                }

                if (keyCode == Canvas.KEY_NUM9) {
                    downRightPressed[playerIndex] = false;
                }
            }
        }
    }

    /**
     * Clip the full screen
     */
    public void clipFullScreen(Graphics g) {
        // The screen is 176 by 208. The field is the top fieldDepth rows and the rest lies below
        // it.
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Clip the upper area
     */
    public void clipTopArea(Graphics g) {
        g.setClip(0, 0, 176, fieldDepth);
    }

    /**
     * Clip the lower area
     */
    public void clipBottomArea(Graphics g) {
        g.setClip(0, fieldDepth, 176, 208 - fieldDepth);
    }

  private short[] readPacked(String aResName, int recordCount)
  {
    try
    {
      DataInputStream in = new DataInputStream(
        getClass().getResourceAsStream(aResName));
      short[] values = new short[recordCount * 4];
      // each value is one byte, or two when the first byte is negative (7 bits from each)
      for (int f = 0; f < recordCount * 4; f++) {
        values[f] = in.readByte();
        if (values[f] < 0) {
          values[f] &= 127 + (in.readByte() << 7);
        }
        f++;
        values[f] = in.readByte();
        if (values[f] < 0) {
          values[f] &= 127 + (in.readByte() << 7);
        }
        f++;
        values[f] = in.readByte();
        if (values[f] < 0) {
          values[f] &= 127 + (in.readByte() << 7);
        }
        f++;
        values[f] = in.readByte();
        if (values[f] < 0) {
          values[f] &= 127 + (in.readByte() << 7);
        }
      }
      in.close();
      return values;
    }
    catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  private short[] loadSpriteRects(String aResName)
  {
    int recordCount = 105;
    try
    {
      DataInputStream in = new DataInputStream(
        getClass().getResourceAsStream(aResName));
      in.readShort();
      short[] values = new short[recordCount * 4];
      int f;
      // same packed format as readPacked, after a short header
      for (f = 0; f < recordCount * 4; f++) {
        values[f] = in.readByte();
        if (values[f] < 0) {
          values[f] &= 127 + (in.readByte() << 7);
        }
        f++;
        values[f] = in.readByte();
        if (values[f] < 0) {
          values[f] &= 127 + (in.readByte() << 7);
        }
        f++;
        values[f] = in.readByte();
        if (values[f] < 0) {
          values[f] &= 127 + (in.readByte() << 7);
        }
        f++;
        values[f] = in.readByte();
        if (values[f] < 0) {
          values[f] &= 127 + (in.readByte() << 7);
        }
      }
      System.out.println("Loaded " + f + " bounds ");
      in.close();
      return values;
    }
    catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Reads recordCount*2 plain signed bytes, without the packed two-byte form.
   */
  private short[] readFrames(String aResName, int recordCount)
  {
    try
    {
      DataInputStream in = new DataInputStream(
        getClass().getResourceAsStream(aResName));
      short[] values = new short[recordCount * 2];
      for (int f = 0; f < recordCount * 2; f++) {
        values[f] = in.readByte();
      }
      in.close();
      return values;
    }
    catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  private void loadAssets()
  {
    if (this.spriteRects == null) {
      this.spriteRects = loadSpriteRects("/soccer.bin");
    }
    if (this.boxOffsets == null) {
      this.boxOffsets = readFrames("/frames.bin", 36);
    }
    if (this.box2Data == null) {
      this.box2Data = readPacked("/box2.bin", 36);
    }
    if (this.box4Data == null) {
      this.box4Data = readPacked("/box4.bin", 36);
    }
    if (this.box3Data == null) {
      this.box3Data = readPacked("/box3.bin", 36);
    }
    if (this.box1Data == null) {
      this.box1Data = readPacked("/box1.bin", 36);
    }
    if (this.extraBoxOffsets == null) {
      this.extraBoxOffsets = readFrames("/extraframes.bin", 8);
    }
    if (this.extraBox2 == null) {
      this.extraBox2 = readPacked("/extrabox2.bin", 8);
    }
    if (this.extraBox4 == null) {
      this.extraBox4 = readPacked("/extrabox4.bin", 8);
    }
    if (this.extraBox3 == null) {
      this.extraBox3 = readPacked("/extrabox3.bin", 8);
    }
    if (this.extraBox1 == null)
      this.extraBox1 = readPacked("/extrabox1.bin", 8);
  }

  public int estimateDistance(int aPlr1, int aPlr2) {
    return approxDistance(getPlayerX(aPlr1) - getPlayerX(aPlr2), 
      getPlayerY(aPlr1) - getPlayerY(aPlr2));
  }

  public int approxDistance(int aDx, int aDy) {
    int absDx = absValue(aDx);
    int absDy = absValue(aDy);
    if (absDx > absDy) {
      return absDx + 2 * absDy / 5;
    }
    return absDy + 2 * absDx / 5;
  }

  public int ballDistance(int aPlr)
  {
    return approxDistance(centerX(aPlr) - getBallCenterX(), 
      centerY(aPlr) - getBallCenterY());
  }

  public int findPassTarget(int aPlr) {
    int bestSlot = -1;
    int bestDist = 64 * 3;
    int firstSlot = 0;
    if (getTeam(aPlr) == 1) {
      firstSlot = 4;
    }
    for (int k = firstSlot; k < firstSlot + 4; k++)
      if ((k != aPlr) && 
        (isAlive(k)) && (
        (this.stunTimer[k] == 0) || (getTeamSlot(aPlr) != 0)))
      {
        int dist = estimateDistance(aPlr, k);
        if ((dist < bestDist) && 
          (isInCone(aPlr, this.wantedDir[aPlr], centerX(k), 
          centerY(k)))) {
          bestSlot = k;
          bestDist = dist;
        }
      }
    return bestSlot;
  }

  /**
   * Unlike the pass searches, this scans all eight players, skips the isAlive check and has no
   * practical range cap.
   */
  public int findNearestAhead(int aPlr) {
    int bestSlot = -1;
    int bestDist = 100000;
    for (int h = 0; h < 8; h++) {
      if ((h != aPlr) && 
        (this.stunTimer[h] == 0))
      {
        int dist = estimateDistance(aPlr, h);
        if ((dist < bestDist) && 
          (isInDirection(aPlr, this.wantedDir[aPlr], centerX(h), 
          centerY(h)))) {
          bestSlot = h;
          bestDist = dist;
        }
      }
    }
    return bestSlot;
  }

  public int findBestPass(int aPlr) {
    int bestSlot = -1;
    int bestDist = 64 * 3;
    for (int h = 0; h < 8; h++)
      if ((h != aPlr) && 
        (isAlive(h)) && (
        (this.stunTimer[h] == 0) || (getTeamSlot(aPlr) != 0)))
      {
        int dy = getPlayerY(h) - getPlayerY(aPlr);
        int dist = estimateDistance(aPlr, h);

        if (((isHomeTeam(aPlr)) && (dy > 0)) || 
          ((!isHomeTeam(aPlr)) && (dy < 0)))
        {
          dist = 3 * dist / 2;
        }

        if (isInDirection(aPlr, this.wantedDir[aPlr], centerX(h), 
          centerY(h)))
        {
          dist = 2 * dist / 3;
        }

        if ((dist < bestDist) && 
          (isInCone(aPlr, this.wantedDir[aPlr], centerX(h), 
          centerY(h)))) {
          bestSlot = h;
          bestDist = dist;
        }
      }
    return bestSlot;
  }

  /**
   * Searches the four pickups, only those flagged active, within 64 pixels in the facing
   * direction.
   */
  public int findPickupIndex(int aPlr) {
    int bestTarget = -1;
    int bestDist = 64;
    for (int h = 0; h < MAX_PICKUPS; h++) {
      if (!this.pickupActive[h]) {
        continue;
      }
      int dist = approxDistance(this.pickupX[h] - centerX(aPlr), 
        this.pickupY[h] - centerY(aPlr));
      if ((dist < bestDist) && 
        (isInDirection(aPlr, this.wantedDir[aPlr], 
        this.pickupX[h], this.pickupY[h]))) {
        bestTarget = h;
        bestDist = dist;
      }
    }
    return bestTarget;
  }

  public int centerX(int aPlr) {
    return getPlayerX(aPlr) + this.playerWidth / 2;
  }

  public int centerY(int aPlr) {
    return getPlayerY(aPlr) + this.playerHeight / 2;
  }

  public boolean isInDirection(int aPlr, int aDir, int aTargetX, int aTargetY) {
    int fromX = centerX(aPlr);
    int fromY = centerY(aPlr);
    boolean matches = false;
    int dx = aTargetX - fromX;
    int dy = aTargetY - fromY;
    int absDx = absValue(dx);
    int absDy = absValue(dy);
    switch (aDir) {
    case 0:
      // Uses integer division, so absDy/absDx >= 1 means |dy| >= |dx|. For dx=3 and dy=-5, 5/3 = 1 is
      // accepted.
      if (dy <= 0)
        if (absDx == 0)
          matches = true;
        else
          matches = absDy / absDx >= 1;
      break;
    case 1:
      if ((dy <= 0) && (dx >= 0))
        matches = true;
      break;
    case 2:
      if (dx >= 0)
        if (absDy == 0)
          matches = true;
        else
          matches = absDx / absDy >= 1;
      break;
    case 3:
      if ((dy >= 0) && (dx >= 0))
        matches = true;
      break;
    case 4:
      if (dy >= 0)
        if (absDx == 0)
          matches = true;
        else
          matches = absDy / absDx >= 1;
      break;
    case 5:
      if ((dy >= 0) && (dx <= 0))
        matches = true;
      break;
    case 6:
      if (dx <= 0)
        if (absDy == 0)
          matches = true;
        else
          matches = absDx / absDy >= 1;
      break;
    case 7:
      if ((dy <= 0) && (dx <= 0))
        matches = true;
      break;
    }
    return matches;
  }

  public boolean isInCone(int aPlr, int aDir, int aTargetX, int aTargetY)
  {
    return (isInDirection(aPlr, (aDir + 1) % 8, aTargetX, aTargetY)) || 
      (isInDirection(aPlr, (aDir + 7) % 8, aTargetX, aTargetY));
  }

  public int randomInt(int aBound) {
    if (aBound <= 0)
      return 0;
    int result = -1;
    while (result < 0) {
      result = random.nextInt() % aBound;
    }
    return result;
  }

  /**
   * With aKeep false, cupStage is set to -1 in memory and in the store, which the next loadGame
   * treats as out of range and resets. setRecord needs record 1 to exist already, as loadGame
   * ensures.
   */
  public void saveGame(String aFile, boolean aKeep)
    throws Exception
  {
    RecordStore store = RecordStore.openRecordStore(aFile, 
      true);

    if (!aKeep) {
      this.cupStage = -1;
    }
    byte[] record = serializeState();
    store.setRecord(1, record, 0, record.length);

    store.closeRecordStore();
  }

  /**
   * The layout is four ints: cupStage, homeShirt, savedScore, tipIndex. loadGame reads the third slot
   * back into previousScore, so both methods must change together.
   */
  private byte[] serializeState()
    throws Exception
  {
    ByteArrayOutputStream byteStream = null;
    DataOutputStream out = null;
    try {
      byteStream = new ByteArrayOutputStream();
      out = new DataOutputStream(
        byteStream);
      out.writeInt(this.cupStage);
      out.writeInt(this.homeShirt);
      out.writeInt(this.savedScore);
      out.writeInt(this.tipIndex);
      return byteStream.toByteArray();
    }
    catch (Exception e) {
      throw e;
    } finally {
      if (byteStream != null) {
        byteStream.close();
      }
      byteStream = null;
      out = null;
    }
  }

  /**
   * Any failure to open or parse the store ends with a fresh store holding one default record. The
   * default has cupStage -1, so every later load resets it again until a save writes cupStage 0..5.
   */
  public void loadGame(String aFile) throws Exception {
    RecordStore store = null;
    boolean storeRecreated = false;
    try {
      store = 
        RecordStore.openRecordStore(aFile, true);
    } catch (Exception e) {
      RecordStore.deleteRecordStore(aFile);
      store = 
        RecordStore.openRecordStore(aFile, true);
      storeRecreated = true;
    }
    byte[] record;
    if (store.getNumRecords() != 0) {
      record = store.getRecord(1);
      DataInputStream in = null;

      try
      {
        in = new DataInputStream(new ByteArrayInputStream(record));
        this.cupStage = in.readInt();
        this.homeShirt = in.readInt();
        this.previousScore = in.readInt();
        this.tipIndex = in.readInt();
        // Only cupStage values 0..5 are accepted as a valid save.
        if ((this.cupStage >= 0) && (this.cupStage <= 5)) {
          in.close();
          in = null;
        } else {
          // out-of-range data: start the store afresh
          in.close();
          in = null;
          store.closeRecordStore();
          RecordStore.deleteRecordStore(aFile);
          store = 
            RecordStore.openRecordStore(aFile, true);
          storeRecreated = true;
        }
      }
      catch (Exception e)
      {
        store.closeRecordStore();
        RecordStore.deleteRecordStore(aFile);

        store = 
          RecordStore.openRecordStore(aFile, true);

        this.tipIndex = 0;

        storeRecreated = true;
      } finally {
        if (in != null) {
          in.close();
        }
        in = null;
      }
    }

    // cupSaveFound is set only when an existing, valid record was read, so resume can continue the cup.
    if ((store.getNumRecords() != 0) && (!storeRecreated))
    {
      this.cupSaveFound = true;
    }
    else
    {
      this.cupSaveFound = false;
      this.cupStage = -1;
      this.previousScore = 0;
      this.savedScore = 0;
      this.homeShirt = 0;
      record = serializeState();
      store.addRecord(record, 0, record.length);
    }

    store.closeRecordStore();
  }

  public void beginText(Graphics g, int anX, int anY, int aWidth, int aHeight, boolean aBorder)
  {
    int arrowHeight = this.arrowImage.getHeight();
    this.showFrame = aBorder;
    this.dialogOpen = false;

    this.font = g.getFont();
    this.areaWidth = aWidth;
    this.wrapWidth = (aWidth - 4);
    this.areaHeight = aHeight;
    this.areaX = anX;
    this.areaY = anY;

    this.visibleLines = ((this.areaHeight - 2 * arrowHeight - 2) / this.lineHeight);
    this.lineCount = 0;
    this.scrollRequest = 0;
    this.firstLine = 0;
    for (int h = 0; h < this.lines.length; h++)
      this.lines[h] = null;
  }

  public void setText(String aText, int aType)
  {
    int lineEnd = 0; int lineStart = 0;
    String newline = "\n";
    while (lineEnd < aText.length()) {
      lineEnd = aText.indexOf(newline, lineStart);
      if (lineEnd == -1) {
        lineEnd = aText.length();
      }
      String line = aText.substring(lineStart, lineEnd);
      if (lineStart == lineEnd) {
        this.lines[this.lineCount] = "";
        this.lineStyles[this.lineCount] = aType;
        this.lineCount += 1;
      } else {
        wrapLine(line, aType);
      }
      lineStart = lineEnd + newline.length();
    }
    for (int h = this.lineCount; h < this.lines.length; h++) {
      this.lines[h] = null;
    }
    this.dialogOpen = true;
  }

  /**
   * Greedy wrap at spaces: lastFit is the last break whose prefix still fits. A single word wider than
   * the box goes on a line of its own rather than being split.
   */
  public void wrapLine(String aString, int aType)
  {
    int lastFit = -1;
    int lineStart = 0; int searchFrom = 0;
    while (lineStart < aString.length()) {
      int nextBreak = aString.indexOf(' ', searchFrom);
      if (nextBreak == -1) {
        nextBreak = aString.length();
      }
      String candidate = aString.substring(lineStart, nextBreak);

      int candidateWidth = this.font.stringWidth(candidate);
      if ((candidateWidth <= this.wrapWidth) && (nextBreak != aString.length()))
      {
        // still fits: remember this break and look for the next space
        lastFit = nextBreak;
        searchFrom = nextBreak + 1;
        continue;
      }
      if (lineStart < lastFit)
      {
        if ((nextBreak == aString.length()) && (candidateWidth <= this.wrapWidth)) {
          lastFit = aString.length();
        }
        this.lines[this.lineCount] = aString.substring(lineStart, lastFit);
        this.lineStyles[this.lineCount] = aType;
        this.lineCount += 1;
        lineStart = lastFit + 1;
        searchFrom = lineStart;
        continue;
      }
      this.lines[this.lineCount] = candidate;
      this.lineStyles[this.lineCount] = aType;
      this.lineCount += 1;
      lineStart = nextBreak;
    }
  }

  public void paintText(Graphics g)
  {
    int boxX = this.areaX;
    int boxY = this.areaY;
    // menu_arrows.png is a strip of three equal frames. Each draw below clips to one frame and
    // shifts the image left by arrowWidth times the frame index.
    int arrowWidth = this.arrowImage.getWidth() / 3;
    int arrowHeight = this.arrowImage.getHeight();
    int fontHeight = this.font.getHeight();

    g.setClip(this.areaX, this.areaY, this.areaWidth, this.areaHeight);
    g.setFont(this.font);
    if (this.showFrame)
    {
      int alpha = 192;
      int red = 0;
      int green = 50;
      int blue = 95;
      int frameX = boxX;
      int frameY = boxY + arrowHeight / 2;
      DirectUtils.getDirectGraphics(g).setARGBColor(alpha << 24 | red << 16 | green << 8 | blue);
      g.fillRect(frameX + 1, frameY + 1, this.areaWidth - 2, this.areaHeight - arrowHeight - 2);
      g.setColor(255, 255, 255);
      g.drawRect(frameX, frameY, this.areaWidth - 1, this.areaHeight - arrowHeight - 1);
    }

    if (canScrollUp()) {
      int arrowX = this.areaX + (this.areaWidth - arrowWidth) / 2;
      int arrowY = this.areaY;
      g.setClip(this.areaX, this.areaY, this.areaWidth, this.areaHeight);
      g.clipRect(arrowX, arrowY, arrowWidth, arrowHeight);
      g.drawImage(this.arrowImage, arrowX - arrowWidth, arrowY, Graphics.TOP | Graphics.LEFT);
    }

    int arrowFrame = (!canScrollDown()) ? 2 : 0;
    int arrowX = this.areaX + (this.areaWidth - arrowWidth) / 2;
    int arrowY = this.areaY + this.areaHeight - arrowHeight;
    g.setClip(this.areaX, this.areaY, this.areaWidth, this.areaHeight);
    g.clipRect(arrowX, arrowY, arrowWidth, arrowHeight);
    g.drawImage(this.arrowImage, arrowX - arrowWidth * arrowFrame, arrowY, Graphics.TOP | Graphics.LEFT);

    g.setClip(this.areaX, this.areaY, this.areaWidth, this.areaHeight);
    // Centres the block of visibleLines rows vertically, using the font height rather than
    // lineHeight.
    int textY = this.areaY + (this.areaHeight - fontHeight * this.visibleLines) / 2;
    int textX = this.areaX;
    for (int row = 0; row < this.visibleLines; row++) {
      int lineIndex = row + this.firstLine;
      if (lineIndex < this.lineCount)
      {
        int lineWidth = g.getFont().stringWidth(this.lines[lineIndex]);
        drawColoredText(g, this.lines[lineIndex], textX + (this.areaWidth - lineWidth) / 2, 
          textY, this.lineStyles[lineIndex]);
      }
      textY += fontHeight;
    }
  }

  public boolean canScrollDown()
  {
    return this.firstLine + this.visibleLines < this.lineCount;
  }

  public boolean canScrollUp() {
    return this.firstLine > 0;
  }

  /**
   * Pages by a full screen of lines. scrollRequest is cleared so each request moves only once, and an
   * upward move clamps at line 0.
   */
  public void applyScroll()
  {
    if (this.scrollRequest > 0) {
      this.scrollRequest = 0;
      if (canScrollDown())
        this.firstLine += this.visibleLines;
    }

    if (this.scrollRequest < 0) {
      this.scrollRequest = 0;
      if (canScrollUp())
        this.firstLine -= this.visibleLines;
      if (this.firstLine < 0)
        this.firstLine = 0;
    }
  }

  /**
   * Non-zero only while in play in mode 0 (gameMode 0, gameState 5, screenState 0, not matchOver).
   * A win adds 1000, and 500 more when countAlive(1) is 0.
   */
  public int getScore()
  {
    int total = 0;
    if ((this.gameMode == 0) && (this.gameState == 5) && (this.screenState == 0) && (!this.matchOver)) {
      total = this.previousScore + this.goalScore + this.bonus + this.hitScore;
      if (this.homeWon) {
        total += 1000;

        if (countAlive(1) == 0) {
          total += 500;
        }
      }
    }
    return total;
  }

  public boolean isInMatch()
  {
    return this.inMatch;
  }

  public boolean isMatchOver()
  {
    return this.matchOver;
  }

  public void loadArrows()
  {
    if (this.arrowImage == null)
      try {
        this.arrowImage = Image.createImage("/menu_arrows.png");
      }
      catch (Exception e)
      {
      }
  }

  public void start()
  {
    this.previousScore = 0;
    this.cupStage = 0;
    this.matchOver = false;
    this.inMatch = false;
    this.idleTicks = 0;
    if (this.screenState != -1) {
      refreshForState(this.screenState);
    }
    loadArrows();
    changeScreen(2);
    super.start();
  }

  public void pause() {
    SoundManager.stopSound();
    super.pause();
  }

  public void resume()
  {
    this.footerHoldTime = 0;
    this.backgroundDrawn = false;

    // Runs once after cupSaveFound is set: reloads the cup save and opens screen 6.
    if (this.cupSaveFound) {
      this.matchOver = false;
      this.gameMode = 0;
      try {
        loadGame("CupSave");
      } catch (Exception e) {
      }
      loadArrows();
      this.inMatch = true;
      this.cupSaveFound = false;

      changeScreen(6);
    }

    super.resume();
  }

  public void stop()
  {
    // loadGame overwrites cupStage, homeShirt, previousScore and tipIndex. Only tipIndex is put back from
    // before the call, and savedScore takes the previousScore just loaded.
    int tipIndexBefore = this.tipIndex;
    try
    {
      midlet.highScores.save();
    }
    catch (Exception e) {
    }
    try {
      loadGame("CupSave");
      this.cupSaveFound = false;
      this.savedScore = this.previousScore;
      this.tipIndex = tipIndexBefore;
      saveGame("CupSave", true);
    } catch (Exception e) {
    }
    SoundManager.stopSound();

    super.stop();
  }

  public void onTick()
  {
  }

  public void hideNotify() {
    if ((this.screenState == 0) && 
      (!isStopped())) {
      pause();
      showMenuList();
    }
  }

}
