import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Match screen: a team 0 (slots 0..3) against a team 1 (slots 4..7), a match clock, a charge
 * sequence for disabled units and a stepped loading transition. Positions and the charge run in
 * 1/128 pixel fixed point (<< 7).
 */
public class MatchCanvas extends ScoreScreen {

    // --- Core constants ---
    private static final int MAX_PLAYERS = 8;
    private static final int MAX_TEAMS = 2;
    private static final int MAX_TARGETS = 4;
    /**
     * Pixels gained per 600 ms of charge. See updateCharge.
     */
    private static final int CHARGE_SPEED = 32;

    /**
     * Values for gameState, compared in updateMatch. screenState uses a separate numbering.
     */
    private static final int STATE_TRANSITION = 1;
    private static final int STATE_LEVEL_INTRO = 2;

    private NullAdapter gameData;
    private boolean backgroundDrawn = false;
    private int countdownTimer = 0;
    private boolean started = false;
    private boolean finished2;
    private int screenState = -1;
    private int stateFrames = 0;
    private int nextState;
    private int cursorRawY;
    private boolean finishFlag = false;
    private int excluded;
    private int chosenPlayer;
    private int[] sinTable;
    private int cursorIndex;
    private boolean bonusEnabled;
    private boolean awayWinner2;
    private int moveTarget;
    private int spriteWidth2;
    private int animTimer;
    private int spriteHeight2;
    private boolean isMoving;
    private Font textFont;
    private int[] lineStyles = new int[100];
    private int areaWidth;
    private int areaHeight;
    private int areaX;
    private int areaY;
    private int lineCount = 0;
    private String[] lines = new String[100];
    private int lineHeight;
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
    private int baseY;
    private int animTick1 = 0;
    private int animTick = 0;
    private int scrollX;
    private int scrollY;
    private int cameraY;
    private boolean initDone = false;
    private int phaseTimer;
    private int commandPhase;
    private int eventTick;
    private int eventIndex;
    private int eventStateA;
    private int eventStateB;
    private int countdownSeconds;
    private int mapTimer;
    private int eventFlash;
    private int[] selectedUnits;
    private int pairCount;
    private boolean[] actionQueued;
    private boolean[] aimed;
    private int charge;
    private int cameraShift;
    private int chargeDelay;
    private int lastSelected;
    private int lastState;
    private int attackPhase;
    private int gameMode;
    private int playerDeadTimer;
    private int distanceCount;
    private int hitCounter;
    private int fetchPlayer;
    private int tackleDelay;
    private int returnDelay;
    private int guardDelay;
    private boolean dragging;
    private int awayGoals;
    private int guardIndex;
    private int cooldown2;
    private int bumpCount;
    private int lastPicked;
    private int pulse;
    private int cooldown;
    private int bounceCount;
    private int accelX;
    private int accelY;
    private int bounceTimer;
    private int[] bestGoal;
    private int[] bestGoalX;
    private int[] velocityX;
    private int[] playerStateA;
    private int[] playerSpeed;
    private int[] badgeCounts;
    private int[] cityOwner;
    private int[] kinds;
    private int[] alertCounts;
    private int[] angle;
    private int[] cityPosY;
    private int[] ballStateSet;
    private int[] playerStateSet;
    private int[] cooldowns;
    private int[] idle;
    private int[] fireDelay;
    private int[] playerY;
    private int[] foulCounter;
    private int[] accelerationY;
    private int[] accelXs;
    private int[] accelYs;
    private int[] baseIcons;
    private int[] aiPhase;
    private int[] deadCount;
    private int[] animFrames;
    private boolean[] activeParticles;
    private int[] particleX;
    private int[] particleY;
    private int[] bulletSpeed;
    private int[] ballFrameSet;
    private boolean[] disabledFlags;
    private int spriteWidth;
    private int spriteHeight;
    private int[] savedScore;
    private int[] cooldownSet;
    private int[] eventType;
    private int eventWriteIndex = 0;
    private int delay;
    private int counter;
    private boolean cheat = false;
    private boolean finished = false;
    private int combo = 0;
    private int comboTicks = 0;
    private boolean[] activeTargets;
    private int[] goalX;
    private int[] goalY;
    private boolean[] flags;
    private boolean[] hasLeftBlock;
    private boolean[] fallenFlags;
    private boolean[] hasDownBlock;
    private boolean[] hasUpWall;
    private boolean[] alive;
    private boolean[] ballFlags;
    private boolean[] activeFlags;
    private int yValue;
    private int pickupCount;
    private int setPos;
    private int rad;
    private int bonus;
    private int[] scores;
    private int gameMode2;
    private int minutes;
    private int seconds;
    private int halfTime;
    private int chargeIndex;
    private boolean[] kickedFlag;
    private int[] aiTarget;
    private boolean[] dodgeFlags;
    private boolean isReady;
    private int agroTimer;
    private int fieldDepth;
    private int aiStep;
    private static Random random;
    private Image backImage = null;
    private Image backgroundImage = null;
    private Image coinMaskImage = null;
    private Image bannerImage = null;
    private Image borderImage = null;
    private Image[] badgeImages;
    private Image[] arrowImages;
    private int playerIndex = 0;
    private boolean initialized = false;
    private int gameState;
    private int frameCounter;
    private List menuList = null;
    public static Command backCmd;
    private int[] bumpers;
    private int[] playerCoins;
    private int[] keyHoldTicks;
    private int[] hitCounts;
    private int[] lastFrameX;
    private int[] ballMarkSet;
    public static Command okCommand;


    public void initScreen(Object resourceData) throws Exception {
        super.initScreen(resourceData);
        this.gameData = (NullAdapter) resourceData;

        this.random = new Random(System.currentTimeMillis());

        // Command type 4 is Command.OK with priority 1. backCmd below is Command.BACK (2) with
        // priority 2.
        this.okCommand = new Command(MenuScreen.advanceTime(19), 4, 1);

        this.badgeImages = new Image[8];
        this.arrowImages = new Image[3];

        loadAssets();
        try {
            loadGame("CupSave");
        } catch (Exception e) {
        }

        if (cheat) {
            finished2 = true;
            finished = true;
        } else {
            finished2 = false;
            finished = false;
        }
        // The deepest y a sprite of kind 51 may reach. Its full height must fit above 208.
        this.fieldDepth = 208 - getSpriteHeight(51);
        sinTable = new int[91];

        activeTargets = new boolean[MAX_TARGETS];
        goalX = new int[MAX_TARGETS];
        goalY = new int[MAX_TARGETS];
        disabledFlags = new boolean[MAX_PLAYERS];
        selectedUnits = new int[MAX_PLAYERS];
        velocityX = new int[MAX_PLAYERS];
        alertCounts = new int[MAX_PLAYERS];
        kinds = new int[MAX_PLAYERS];
        angle = new int[MAX_PLAYERS];
        kickedFlag = new boolean[MAX_PLAYERS];
        badgeCounts = new int[MAX_PLAYERS];
        actionQueued = new boolean[MAX_PLAYERS];
        aimed = new boolean[MAX_PLAYERS];
        flags = new boolean[MAX_PLAYERS];
        hasLeftBlock = new boolean[MAX_PLAYERS];
        fallenFlags = new boolean[MAX_PLAYERS];
        hasDownBlock = new boolean[MAX_PLAYERS];
        hasUpWall = new boolean[MAX_PLAYERS];
        alive = new boolean[MAX_PLAYERS];
        ballFlags = new boolean[MAX_PLAYERS];
        activeFlags = new boolean[MAX_PLAYERS];
        aiTarget = new int[MAX_PLAYERS];
        dodgeFlags = new boolean[MAX_PLAYERS];
        bestGoal = new int[MAX_PLAYERS];
        bestGoalX = new int[MAX_PLAYERS];
        playerY = new int[MAX_PLAYERS];
        // Per-particle arrays are sized 64, not per player. They must all stay the same length.
        activeParticles = new boolean[64];
        particleX = new int[64];
        particleY = new int[64];
        bulletSpeed = new int[64];
        ballFrameSet = new int[64];

        cityOwner = new int[MAX_PLAYERS];
        cityPosY = new int[MAX_PLAYERS];
        ballStateSet = new int[MAX_PLAYERS];
        playerStateSet = new int[MAX_PLAYERS];
        cooldowns = new int[MAX_PLAYERS];
        idle = new int[MAX_PLAYERS];
        fireDelay = new int[MAX_PLAYERS];
        playerStateA = new int[MAX_PLAYERS];
        playerSpeed = new int[MAX_PLAYERS];
        accelXs = new int[MAX_PLAYERS];
        accelYs = new int[MAX_PLAYERS];
        foulCounter = new int[MAX_PLAYERS];
        accelerationY = new int[MAX_PLAYERS];
        animFrames = new int[MAX_PLAYERS];
        baseIcons = new int[MAX_PLAYERS];
        aiPhase = new int[MAX_PLAYERS];
        deadCount = new int[MAX_PLAYERS];

        hitCounts = new int[MAX_PLAYERS];
        keyHoldTicks = new int[MAX_PLAYERS];
        lastFrameX = new int[MAX_PLAYERS];
        ballMarkSet = new int[MAX_PLAYERS];

        playerCoins = new int[MAX_TEAMS];
        bumpers = new int[MAX_TEAMS];

        scores = new int[MAX_TEAMS];
        eventType = new int[MAX_TEAMS];
        cooldownSet = new int[MAX_TEAMS];
        savedScore = new int[MAX_TEAMS];

        this.backCmd = new Command(lookupText(5), 2, 2);

        // Quarter-wave sine table (0..90 degrees, fixed point) built by incremental rotation
        int one = 32768;
        int shift = 15;
        int degrees = 360;
        int sin = 0;
        int cos = one;
        int step = 2 * one * 31415 / degrees / 10000;
        // Each value is stored before rotating, so sinTable[0] is 0 and sinTable[90] is about 256.
        // The >> 7 turns Q15 into 0..256.
        for (int angleIndex = 0; angleIndex <= 90; angleIndex++) {
            sinTable[angleIndex] = sin >> 7;
            // cos is updated first and the new cos then drives sin. This order keeps the rotation
            // from spiralling outward over the 91 steps.
            cos -= sin * step >> shift;
            sin += cos * step >> shift;
        }
    }


    /**
     * Called once per transition step with the step's progress (0, 10, ..., 100). Only progress 0
     * and 30 do anything.
     */
    public void handleCue(int progress) {
        if (this.cursorIndex == 0) {
            if (this.bonusEnabled) {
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

    public void loadCueImage(int progress) {
        if (this.cursorIndex != 0) {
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
                ++this.counter;
                // Picks the next counter value while skipping the excluded index. With excluded 2,
                // a counter of 2 or more maps one higher, so 2 becomes 3.
                this.chosenPlayer = this.counter;
                if (this.chosenPlayer >= this.excluded) {
                    ++this.chosenPlayer;
                }

                this.delay = 6000;
                break;
            case 30:
                attempt = 0;

                // Retries the load up to nine times. After a success the null check makes the
                // remaining passes do nothing.
                while (attempt < 9) {
                    try {
                        if (this.bannerImage == null) {
                            this.bannerImage = Image.createImage("/shirt_icons.png");
                        }
                    } catch (Exception ignored) {

                    }
                    ++attempt;
                }
                break;
            // Images are only created while still null, so a repeated step does not reload them.
            case 70:
                try {
                    if (this.backImage == null) {
                        this.backImage = Image.createImage("/menu_ball.png");
                    }
                    if (this.backgroundImage == null) {
                        this.backgroundImage = Image.createImage("/vs.png");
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
        // Two free-running animation clocks with periods of 2000 ms and 1000 ms.
        animTick1 = (animTick1 + deltaTime) % 2000; // ciclo [0..2000)
        animTick = (animTick + deltaTime) % 1000; // ciclo [0..1000)

        this.applyScroll();
        this.stateFrames += deltaTime;
        // Capped so a long stay in one state cannot overflow the counter.
        if (this.stateFrames > 40000) {
            this.stateFrames = 40000;
        }

        switch (this.screenState) {
            case 0:
                aiStep = decayTowardZero(aiStep, deltaTime);
                if (this.gameState == 2) {
                    // Only the first pairCount entries of selectedUnits are complete home/away
                    // pairs (see the draw branch of updateMatch).
                    for (int slot = 0; slot < this.pairCount; ++slot) {
                        updateCommander(deltaTime, slot);
                    }
                    updateTimers(deltaTime);
                } else {
                    updateMatch(deltaTime);
                }
                break;
            case 1:
                // With nextState 0, the step at cursorIndex c waits until 30*c ms have passed
                // since the state began. stateFrames is not reset between steps, so reaching 100
                // takes 3000 ms. Any other nextState advances one step per update.
                if (this.stateFrames >= this.cursorIndex * 30 || this.nextState != 0) {
                    switch (this.nextState) {
                        case 0:
                            this.loadScreenData(this.cursorIndex);
                            break;
                        case 2:
                            this.showListMenu(this.cursorIndex, 2);
                            break;
                        case 3:
                            this.showListMenu(this.cursorIndex, 3);
                            break;
                        case 4:
                            this.showListMenu(this.cursorIndex, 4);
                            break;
                        case 5:
                            this.onLoadDone(this.cursorIndex);
                            break;
                        case 6:
                            this.onLoadStep(this.cursorIndex);
                            break;
                        case 7:
                            this.handleCue(this.cursorIndex);
                            break;
                        case 8:
                            this.loadCueImage(this.cursorIndex);
                    }

                    // The handler has already run for 100 before the switch. Handlers therefore
                    // see 0, 10, ..., 100 exactly once each, and their checks for 0, 30 and 70
                    // each fire once.
                    if (this.cursorIndex >= 100) {
                        this.cursorIndex = 100;
                        this.screenState = this.nextState;
                        this.stateFrames = 0;
                    } else {
                        this.cursorIndex += 10;
                    }
                }
                break;
            case 5:
                this.onDrawTick(deltaTime);
                break;
            case 6:
                this.reduceMeter(deltaTime);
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
        boolean requestedAwayLock = this.dragging && this.isFacingRight(this.awayGoals) && this.playerIndex != this.awayGoals;
        boolean needsSwitch = !this.isActive(this.playerIndex);
        boolean depthTooLow = this.countOpponents(this.playerIndex) == 0 && !this.isSelected(this.playerIndex);
        boolean shouldAutoSwap = false;
        int nearestPlayer = this.playerIndex;
        // Another home slot wins only if it is more than 32 closer to the ball than the current
        // one. This keeps selection from flickering between two nearly equal players.
        int minDistance = this.ballDistance(this.playerIndex) - 32;
        if (this.cooldown2 == 0) {
            int slot;
            for (slot = 0; slot < 4; ++slot) {
                if (slot != this.playerIndex && this.isActive(slot) && this.ballDistance(slot) < minDistance) {
                    minDistance = this.ballDistance(slot);
                    nearestPlayer = slot;
                }
            }

            // An automatic swap also needs the current player to be more than 48 from the ball.
            if (this.ballDistance(this.playerIndex) > 48 && nearestPlayer != this.playerIndex) {
                shouldAutoSwap = true;
            }
        }

        if (needsSwitch || depthTooLow || shouldAutoSwap || requestedAwayLock) {
            this.switchPlayer(true);
        }

    }

    public void switchPlayer(boolean forceSwitch) {
        int nextSelection = this.playerIndex;
        // Sentinel larger than any ball distance, so the first active candidate always qualifies.
        int minDistance = 1000000;
        if (!forceSwitch && this.dragging && this.awayGoals == this.playerIndex) {
            nextSelection = this.awayGoals;
        } else if (forceSwitch && this.dragging && this.isFacingRight(this.awayGoals)) {
            nextSelection = this.awayGoals;
        } else {
            // Candidates are slots 1..3 only. An inactive current selection is replaced by any
            // active slot regardless of distance.
            for (int slot = 1; slot < 4; ++slot) {
                if ((slot != this.playerIndex || forceSwitch) && this.isActive(slot) && (this.ballDistance(slot) < minDistance || !this.isActive(nextSelection))) {
                    nextSelection = slot;
                    minDistance = this.ballDistance(slot);
                }
            }
        }

        this.isReady = false;
        // No change of selection while screenState is 2. isReady is still cleared above.
        if (this.screenState != 2 && nextSelection != this.playerIndex) {
            // Cleared so handleTackles re-runs selectPlayerSlot when this slot next takes the
            // ball.
            this.initialized = false;
            this.playerIndex = nextSelection;
            if (this.isSelected(this.playerIndex)) {
                this.selectPlayerSlot(this.playerIndex);
                if (this.countOpponents(this.awayGoals) == 0) {
                    this.accelXs[this.awayGoals] = 0;
                    this.accelYs[this.awayGoals] = 0;
                    this.foulCounter[this.awayGoals] = 0;
                    this.accelerationY[this.awayGoals] = 0;
                    this.aiPhase[this.awayGoals] = 0;
                }
            } else {
                this.moveTo(this.playerIndex, this.centerXOfBall(), this.centerYOfBall());
                this.steerUnit(this.playerIndex, 200);
                this.updateFacing(this.playerIndex, 200);
                this.resetUnit(this.playerIndex);
                if (this.countOpponents(this.awayGoals) == 0) {
                    this.accelXs[this.playerIndex] = 0;
                    this.accelYs[this.playerIndex] = 0;
                    this.foulCounter[this.playerIndex] = 0;
                    this.accelerationY[this.playerIndex] = 0;
                }
            }
        }

    }

    public void selectPlayerSlot(int slot) {
        this.resetUnit(slot);
        this.fallenFlags[slot] = true;
        this.updateFacing(slot, 200);
        this.resetUnit(slot);
    }

    public void spawnTargets(int timeDelta) {
        if (timeDelta == 0) {
            timeDelta = 1;
        }

        // The per-frame chance is 1 in 50000/deltaTime, so the spawn rate does not depend on frame
        // length. At 50 ms frames the chance is 1 in 1000, about one spawn per 50 s per slot. A
        // deltaTime of 0 is treated as 1 to avoid dividing by zero.
        int spawnThreshold = 50000 / timeDelta;
        for (int slot = 0; slot < 4; ++slot) {
            if (!this.activeTargets[slot] && this.randomInt(spawnThreshold) == 0) {
                boolean foundSafeSpawn = false;

                // Redraws the position until no unit centre lies within 32 of it. This loop only
                // ends once such a spot is found.
                while (!foundSafeSpawn) {
                    foundSafeSpawn = true;
                    this.goalX[slot] = 32 + this.randomInt(192);
                    this.goalY[slot] = 96 + this.randomInt(352);
                    this.activeTargets[slot] = true;

                    for (int unit = 0; unit < 8 && foundSafeSpawn; ++unit) {
                        if (this.approxDistance(this.centerX(unit) - this.goalX[slot], this.centerY(unit) - this.goalY[slot]) < 32) {
                            foundSafeSpawn = false;
                        }
                    }
                }
            }
        }

    }

    public int findDisabledSlot() {
        int selectedSlot = -1;
        // Returns the lowest matching slot, or -1 if none. Setting slot to 8 ends the loop at the
        // first match.
        for (int slot = 0; slot < 8; ++slot) {
            if (!this.isActive(slot) && this.disabledFlags[slot]) {
                selectedSlot = slot;
                slot = 8;
            }
        }
        return selectedSlot;
    }

    public void updateCooldowns(int deltaTime) {
        for (int slot = 0; slot < 2; ++slot) {
            if (this.cooldownSet[slot] > 0) {
                // Counts down in ms and clamps at 0, so a large deltaTime cannot leave a negative
                // cooldown.
                this.cooldownSet[slot] -= deltaTime;
                if (this.cooldownSet[slot] < 0) {
                    this.cooldownSet[slot] = 0;
                }
            }
        }
    }

    public void updateMatch(int deltaTime) {
        this.updateCooldowns(deltaTime);
        this.animTimer = this.decayTowardZero(this.animTimer, deltaTime);
        if (this.attackPhase != 0) {
            // Wraps every 4000 ms, and only advances while attackPhase is non-zero.
            this.combo = (this.combo + deltaTime) % 4000;
        }

        if (this.isReady) {
            this.switchPlayer(false);
        }

        if (this.gameState != 6 && this.findDisabledSlot() != -1) {
            this.selectUnit(this.findDisabledSlot());
            this.setMatchState(6);
        }

        if (this.attackPhase == 0 && this.gameState == 0) {
            this.spawnTargets(deltaTime);
            this.halfTime += deltaTime;

            // Converts elapsed ms into whole clock seconds and keeps the remainder in halfTime. At
            // 0:00 the clock stops instead of going negative.
            while (this.halfTime >= 1000) {
                if (this.minutes > 0 || this.seconds > 0) {
                    --this.seconds;
                    this.aiStep = 0;
                }

                this.halfTime -= 1000;
            }

            // Borrows a minute when seconds go below zero: 2:00 minus one second becomes 1:59.
            while (this.seconds < 0) {
                if (this.minutes > 0) {
                    --this.minutes;
                    this.aiStep = 0;
                }

                this.seconds += 60;
            }

            if (this.seconds == 0 && this.minutes == 0) {
                SoundManager.playHorn();
                if (this.gameMode2 == 0) {
                    this.setMatchState(4);
                } else {
                    if (this.scores[0] > this.scores[1]) {
                        this.bonusEnabled = true;
                        this.awayWinner2 = false;
                    } else if (this.scores[0] < this.scores[1]) {
                        this.bonusEnabled = false;
                        this.awayWinner2 = true;
                    }

                    // A draw leaves both flags as they were, so a state-5 result needs exactly one
                    // flag set.
                    if (this.bonusEnabled != this.awayWinner2) {
                        this.setMatchState(5);
                    } else {
                        int selectedIndex = 0;
                        int slot = 0;
                        int battleIndex = 4;
                        int homeDepth = 0;
                        int awayDepth = 0;

                        int avgHomeDepth;
                        for (avgHomeDepth = 0; avgHomeDepth < 4; ++avgHomeDepth) {
                            if (this.isActive(avgHomeDepth)) {
                                homeDepth += this.cityPosY[avgHomeDepth];
                            }

                            if (this.isActive(avgHomeDepth + 4)) {
                                awayDepth += this.cityPosY[avgHomeDepth + 4];
                            }
                        }

                        // Divides by 4 whatever the number of active slots, then clamps to at
                        // least 1. For example, two active home slots at depths 40 and 60 give 25.
                        avgHomeDepth = homeDepth / 4;
                        int avgAwayDepth = awayDepth / 4;
                        if (avgHomeDepth < 1) {
                            avgHomeDepth = 1;
                        }

                        if (avgAwayDepth < 1) {
                            avgAwayDepth = 1;
                        }

                        this.pairCount = 0;

                        // Fills selectedUnits alternately with the next active home slot and the
                        // next active away slot. Pairing stops as soon as either team runs out. A
                        // leftover single entry is written but not counted in pairCount.
                        for (int battlePairs = 0; battlePairs < 4; ++battlePairs) {
                            while (slot < 4 && !this.isActive(slot)) {
                                ++slot;
                            }

                            if (slot < 4) {
                                this.selectedUnits[selectedIndex] = slot;
                                this.cityPosY[slot] = avgHomeDepth;
                                ++selectedIndex;
                            }

                            while (battleIndex < 8 && !this.isActive(battleIndex)) {
                                ++battleIndex;
                            }

                            if (battleIndex < 8) {
                                this.selectedUnits[selectedIndex] = battleIndex;
                                this.cityPosY[battleIndex] = avgAwayDepth;
                                ++selectedIndex;
                            }

                            if (slot >= 4 || battleIndex >= 8) {
                                battlePairs = 4;
                            } else {
                                this.pairCount += 2;
                                ++slot;
                                ++battleIndex;
                            }
                        }

                        this.setMatchState(1);
                    }
                }
            }
        }

        if (this.gameState == 6) {
            this.updateCharge(deltaTime);
        }

        // Counts up to 20000 ms and then stops. The 4000 ms transition check below relies on it.
        if (this.frameCounter < 20000) {
            this.frameCounter += deltaTime;
            if (this.frameCounter > 20000) {
                this.frameCounter = 20000;
            }
        }

        // Cleared before physics each frame, so hitCounts only keeps growing while a slot is
        // flagged again in every frame.
        for (int slot = 0; slot < 8; ++slot) {
            this.kickedFlag[slot] = false;
        }

        if (this.gameState != STATE_LEVEL_INTRO) {
            this.updatePhysics(deltaTime);
        }

        if (this.gameState != 3 && this.gameState != 2) {
            if (!this.started) {
                System.out.println("playerAI + playerUpdate");
                this.started = true;
            }

            for (int slot = 0; slot < 8; ++slot) {
                if (this.isActive(slot)) {
                    // The controlled slot is only steered. Other slots act only when their hold
                    // ticks, cooldown and playerStateSet are all zero.
                    if (this.playerIndex == slot && !this.isInputBlocked()) {
                        this.updateFacing(slot, deltaTime);
                    } else if (this.keyHoldTicks[slot] == 0 && this.cooldowns[slot] == 0 && this.isActive(slot) && this.playerStateSet[slot] == 0) {
                        this.updateFacing(slot, deltaTime);
                        this.updateUnit(slot, deltaTime);
                        if (this.countOpponents(slot) != 0) {
                            // After acting, a slot that has opponents waits a random time that
                            // scales with its team's bumpers value.
                            this.keyHoldTicks[slot] = this.randomInt(2 * this.bumpers[this.getTeam(slot)]);
                        }
                    }

                    if (this.gameState != 3 && this.gameState != 2) {
                        this.resetPos(slot, deltaTime);
                    }
                }
            }
        }

        for (int slot = 0; slot < 8; ++slot) {
            // Saves this frame's pixel position for each slot, after physics and movement.
            this.playerStateA[slot] = this.getPixelX(slot);
            this.playerSpeed[slot] = this.getPixelY(slot);
            if (this.kickedFlag[slot]) {
                this.hitCounts[slot] += deltaTime;
                if (this.hitCounts[slot] > 10000) {
                    this.hitCounts[slot] = 10000;
                }
            } else {
                this.hitCounts[slot] = 0;
            }
        }

        this.updateScroll(deltaTime);
        this.updatePlayerCoins();
        if (this.gameState == STATE_TRANSITION && this.frameCounter > 4000) {
            this.setMatchState(STATE_LEVEL_INTRO);
            this.resetFieldLayout();
        }
    }

    public void handleTackles(int deltaTime) {
        int minDistance;
        if (this.attackPhase == 0) {
            // minDistance is the slot index here. The ball carrier is skipped, and so is any slot
            // with a running cooldown.
            for (minDistance = 0; minDistance < 8; ++minDistance) {
                if ((!this.dragging || this.awayGoals != minDistance) && this.isActive(minDistance) && this.cooldowns[minDistance] == 0) {
                    if (this.canSelect(minDistance)) {
                        if (this.countOpponents(minDistance) == 0) {
                            // Taking the ball with no opponents sets 4000 for both playerY and
                            // idle. Otherwise only playerY is set, to 2000.
                            this.playerY[minDistance] = 4000;
                            this.idle[minDistance] = 4000;
                        } else {
                            this.playerY[minDistance] = 2000;
                        }

                        this.agroTimer = 0;
                        this.awayGoals = minDistance;
                        this.dragging = true;
                        this.pulse = 0;
                        this.cooldown = 0;
                        if (this.awayGoals == this.playerIndex && !this.initialized) {
                            this.selectPlayerSlot(this.playerIndex);
                            if (this.countOpponents(this.playerIndex) == 0) {
                                this.accelXs[this.playerIndex] = 0;
                                this.accelYs[this.playerIndex] = 0;
                            }
                        }

                        if (this.countOpponents(minDistance) == 0) {
                            this.cooldown = 0;
                        }
                    } else if (this.isInView(minDistance)) {
                        int previousDistance = this.distanceCount;
                        int previousHit = this.hitCounter;
                        int absDistance = this.absValue(this.distanceCount);
                        int absHit = this.absValue(this.hitCounter);
                        // deflection is added as a sideways component to the halved motion.
                        // Integer division truncates: distanceCount 100, hitCounter 20, deflection
                        // 2 gives 50 and 10 + 2*50/2 = 60.
                        int deflection = this.randomInt(5) - 2;
                        this.cooldown -= 400;
                        if (this.cooldown < 0) {
                            this.cooldown = 0;
                        }

                        if (absDistance > absHit) {
                            this.distanceCount /= 2;
                            this.hitCounter /= 2;
                            this.hitCounter += deflection * this.distanceCount / 2;
                        } else {
                            this.distanceCount /= 2;
                            this.hitCounter /= 2;
                            this.distanceCount += deflection * this.hitCounter / 2;
                        }

                        if (deflection != 0) {
                            this.accelX = 0;
                            this.accelY = 0;
                        }

                        // Damage applies only if the cooldown is still above 400 after the 400
                        // reduction.
                        if (this.cooldown > 400) {
                            this.applyDamage(minDistance, 10);
                        }
                    }
                }
            }
        }

    }

    public void updatePlayerCoins() {
        for (int team = 0; team < 2; ++team) {
            if (this.dragging) {
                // Team 0 earns 2 while its player carries the ball at y < 384, and team 1 while
                // carrying it at y > 160. Otherwise each earns 1. Nothing changes while no one
                // carries the ball.
                if (this.getTeam(this.awayGoals) == team && (this.centerYOfBall() < 384 && team == 0 || this.centerYOfBall() > 160 && team == 1)) {
                    this.playerCoins[team] = 2;
                } else {
                    this.playerCoins[team] = 1;
                }
            }
        }

    }

    public void updateCharge(int deltaTime) {
        // Half the gap between the two sprites' widths and spriteWidth, converted to 1/128 px so
        // it can be added to charge.
        int offset = (this.getSpriteWidth(10) / 2 + this.getSpriteWidth(11) - this.spriteWidth) / 2 << 7;
        // While a delay runs and charge has passed the best mark, only the delay counts down.
        // Below the mark, charge keeps advancing.
        if (this.chargeDelay != 0 && this.charge + offset > this.bestGoal[this.chargeIndex]) {
            this.chargeDelay -= deltaTime;
            if (this.chargeDelay < 0) {
                this.chargeDelay = 0;
            }
        } else {
            // The parentheses scale the product before dividing, to keep the fraction. At 60 ms:
            // 32*60 << 7 = 245760, / 600 = 409, about 3.2 px.
            this.charge += (CHARGE_SPEED * deltaTime << 7) / 600;
            // The best mark is recorded only after the delay has run out.
            if (this.chargeDelay == 0 && this.charge + offset >= this.bestGoal[this.chargeIndex]) {
                this.bestGoal[this.chargeIndex] = this.charge + offset;
                this.bestGoalX[this.chargeIndex] = this.cameraShift - 7 * (this.getSpriteHeight(10) / 10 << 7);
            }
        }

        // Ends the charge at 256 px. At full speed that takes 256/32 * 600 = 4800 ms.
        if (this.charge >> 7 >= 256) {
            this.handleDefeat();
        }

    }

    public void handleDefeat() {
        this.getTeam(this.chargeIndex);
        // Clears this slot first, so the search below moves on to the next disabled slot.
        this.disabledFlags[this.chargeIndex] = false;
        if (this.findDisabledSlot() != -1) {
            this.selectUnit(this.findDisabledSlot());
            this.setMatchState(6);
        } else if (this.bonusEnabled || this.awayWinner2) {
            this.setMatchState(5);
        } else {
            this.setMatchState(3);
            this.resetGame(0);
        }

        int awayCount = this.countAlive(1);
        int homeCount = this.countAlive(0);

        for (int slot = 0; slot < 4; ++slot) {
            if (this.disabledFlags[slot]) {
                ++homeCount;
            }

            if (this.disabledFlags[slot + 4]) {
                ++awayCount;
            }
        }

        // When a team has no alive or disabled units, that decides the match. State 5 then
        // overrides whatever state was set above. If both teams are empty, the winner flags stay
        // unchanged.
        if (awayCount == 0 || homeCount == 0) {
            if (awayCount == 0 && homeCount > 0) {
                this.bonusEnabled = true;
                this.awayWinner2 = false;
            } else if (awayCount > 0 && homeCount == 0) {
                this.bonusEnabled = false;
                this.awayWinner2 = true;
            }

            this.setMatchState(5);
        }

    }

    public int countTeamPlayers(int team) {
        int count = 0;

        // Counts slots 1..3 of the team. The team's first slot is not counted.
        for (int slot = 1; slot < 4; ++slot) {
            if (this.isActive(slot + team * 4)) {
                ++count;
            }
        }

        return count;
    }

}
