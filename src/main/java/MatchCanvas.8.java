import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MatchCanvas extends ScoreScreen {
    private boolean terminated = false;
    private boolean stateReady = false;
    private boolean cancelled;
    private int choice = -1;
    private int gameMode;
    private int selectedOption;
    private int progressPercent;
    private boolean bonusFlag;
    private boolean awayWinFlag;
    private int knockoutX;
    private int knockoutY;
    private int knockoutTimer;
    private int cursorDir;
    private boolean dialogFlag = false;
    // some data
    private short[] extraBox2 = null;
    // some data
    private short[] extraBox1 = null;
    // some data
    private short[] ballShadow = null;
    // some data
    private short[] accelTable = null;
    private int frameCounter;
    private boolean newHighScore = false;
    // camera position, fixed point (7 fraction bits)
    private int cameraX;
    private int cameraY;
    private int roundIndex;
    private int teamIndex;
    private int duelPhase;
    private int duelTimer;
    private int[] duelPlayers;
    private int duelCount;
    private boolean[] duelFireHeld;
    private boolean[] duelLeftHeld;
    private int jumpVelocity;
    private int jumpBaseY;
    private int jumpTimer;
    // item position, fixed point (7 fraction bits)
    private int itemX;
    private int itemY;
    private int roundResult;
    private int baseX;
    private int baseY;
    private int itemWidth;
    private int itemHeight;
    private boolean ballInPlay;
    private int ballHolder;
    private int scaleNumerator;
    private int levelIndex;
    private int scaleDenominator;
    private int lastBallHolder;
    private int holderTime;
    private int stageIndex;
    private int roundCount;
    // player positions, fixed point (7 fraction bits)
    private int[] playerXFixed;
    private int[] playerYFixed;
    // last settled integer player positions
    private int[] playerLastX;
    private int[] playerLastY;
    private int[] duelCharge;
    private int[] playerFrame;
    private int[] speedBoostTimer;
    private int[] health;
    private int[] attackTimer;
    private int[] stunTimer;
    private int[] protectTimer;
    private int[] attackDamage;
    private int[] holdGuardTimer;
    private int[] velocityX;
    private int[] velocityY;
    private int[] playerState;
    private int[] playerAnim;
    private int[] playerDirection;
    private int[] playerCounter;
    private int playerWidth;
    private int playerHeight;
    private int[] eventArg;
    private int[] eventTimer;
    private int[] eventType;
    private int eventWriteIndex = 0;
    private int tallyScore;
    private int cupRound;
    private boolean resultShown = false;
    private boolean started = false;
    private boolean[] rightPressed;
    private boolean[] leftPressed;
    private boolean[] upPressed;
    private boolean[] downPressed;
    private boolean[] upRightPressed;
    private boolean[] upLeftPressed;
    private boolean[] downRightPressed;
    private boolean[] downLeftPressed;
    private int baseScore;
    private int finalScore;
    private int hitScore;
    private int timeBonus;
    private int winBonus;
    private int jumpPlayer;
    private boolean[] touching;
    private int[] throwState;
    private boolean[] attackPressed;
    private boolean zeroKeyReleased;
    private int chargeTime;
    private int fieldHeight;
    private int stateCounter;
    // canvas?
    private Image backImage = null;
    // image sprites ?
    private Image spriteImage = null;
    private int playerAffectedIndex = 0;
    private boolean keyInput = false;
    private int gameStage;
    private int m_stageFrameCount;
    private int[] teamOrder;
    // have to add comments after understanding usage
    private int[] keyHoldTicks;

    /**
     * Queues a message of the given type for a player; two slots, each shown for 1200 ms.
     */
    private void addEvent(int type, int player) {
        int slot = 0;
        eventType[eventWriteIndex] = type;
        eventArg[eventWriteIndex] = player;
        eventTimer[eventWriteIndex] = 1200;
        // Writes alternate between the two slots, so a third message overwrites the oldest.
        eventWriteIndex = (eventWriteIndex + 1) % 2;
    }

    /**
     * Checks a player against all others: applies hits, hands the ball over
     * and pushes overlapping players apart.
     */
    private void resolveCollisions(int player) {
        for (int other = 0; other < 8; other++) {
            // Only pairs where both players are alive and not stunned interact at all.
            if (other != player && isAlive(player) && stunTimer[player] == 0 && isAlive(other) && stunTimer[other] == 0) {
                int bounce = 200;
                int distX = absValue(getPlayerX(other) - getPlayerX(player));
                int distY = absValue(getPlayerY(other) - getPlayerY(player));
                int lastDistX = absValue(playerLastX[other] - playerLastX[player]);
                int lastDistY = absValue(playerLastY[other] - playerLastY[player]);
                // Contact needs overlap on both axes closer than 2/5 of the sprite size. For
                // example, a width of 20 gives 8 pixels.
                int minDistX = 2 * playerWidth / 5;
                int minDistY = 2 * playerHeight / 5;
                if (distY < minDistY && distX < minDistX) {
                    touching[player] = true;
                    touching[other] = true;
                    if (getTeam(other) != getTeam(player)) {
                        if (attackTimer[player] > 0 && attackDamage[player] > 0 && canBeHit(other)) {
                            applyDamage(other, attackDamage[player]);
                            // Only hits by team 0 score and show a message: 10 for a hit, 100 for
                            // a knockout.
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
                            // Damage is cleared after one hit, so a single attack can only land
                            // once.
                            attackDamage[player] = 0;
                            // A duel starts with a 1-in-10 chance, only during regular play with
                            // no round result, while both players are still standing and the
                            // controlled player is one of them. duelPlayers[0] always holds the
                            // team 0 player.
                            if (roundResult == 0 && gameStage == 0 && isAlive(other) && isAlive(player)
                                    && getTeam(other) != getTeam(player) && randomInt(10) == 0
                                    && (player == playerAffectedIndex || other == playerAffectedIndex)) {
                                if (isHomeTeam(player)) {
                                    duelPlayers[0] = player;
                                    duelPlayers[1] = other;
                                } else {
                                    duelPlayers[1] = player;
                                    duelPlayers[0] = other;
                                }
                                duelCount = 2;
                                setMatchState(1);
                            }
                        }
                        if (attackTimer[other] > 0 && attackDamage[other] > 0 && canBeHit(player)) {
                            applyDamage(player, attackDamage[other]);
                            attackDamage[other] = 0;
                            if (roundResult == 0 && gameStage == 0 && isAlive(other) && isAlive(player)
                                    && getTeam(other) != getTeam(player) && randomInt(10) == 0
                                    && (player == playerAffectedIndex || other == playerAffectedIndex)) {
                                if (isHomeTeam(player)) {
                                    duelPlayers[0] = player;
                                    duelPlayers[1] = other;
                                } else {
                                    duelPlayers[1] = player;
                                    duelPlayers[0] = other;
                                }
                                duelCount = 2;
                                setMatchState(1);
                            }
                        }
                        if (ballInPlay && (ballHolder == player && holdGuardTimer[player] == 0
                                || ballHolder == other && holdGuardTimer[other] == 0)) {
                            int previousHolder = ballHolder;
                            // The ball cannot pass straight back to the player who last lost it
                            // unless holderTime is 0.
                            if (ballHolder == player && (lastBallHolder != other || holderTime == 0)) {
                                lastBallHolder = player;
                                ballHolder = other;
                            } else if (ballHolder == other && (lastBallHolder != player || holderTime == 0)) {
                                lastBallHolder = other;
                                ballHolder = player;
                            }
                            if (previousHolder != ballHolder) {
                                chargeTime = 0;
                                // The new holder cannot lose the ball again until holdGuardTimer
                                // runs out. Slot 0 of a team gets a longer guard and also hit
                                // protection.
                                if (getTeamSlot(ballHolder) == 0) {
                                    holdGuardTimer[ballHolder] = 3000;
                                    protectTimer[ballHolder] = 3000;
                                } else {
                                    holdGuardTimer[ballHolder] = 2000;
                                }
                                holderTime = 0;
                            }
                        }
                    }
                    // An axis counts as hit only when the settled positions were apart on it and
                    // the current positions overlap, which tells which side the contact came from.
                    int hitVertical = lastDistY >= minDistY && distY < minDistY ? 1 : 0;
                    int hitHorizontal = lastDistX >= minDistX && distX < minDistX ? 1 : 0;
                    int averageVelocityX = (velocityX[player] + velocityX[other]) / 2;
                    int averageVelocityY = (velocityY[player] + velocityY[other]) / 2;
                    // If neither axis was newly crossed (they already overlapped when last
                    // settled), the players are separated horizontally.
                    if (hitVertical == 0 && hitHorizontal == 0) {
                        hitHorizontal = 1;
                    }
                    if (hitVertical != 0) {
                        // A player whose fixed position still equals its settled position is
                        // stepped 256 units (2 pixels) away from the other. One that has moved
                        // since settling is snapped back to its settled position instead. Equal
                        // positions are broken by index, so the two always go opposite ways.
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
                    // With bounce at 200 each velocity becomes about twice the average minus
                    // itself, so the two players roughly swap velocities. Example: 100 and -50
                    // average 25, giving -50 and 100. Odd sums lose a unit to integer division.
                    velocityX[player] += bounce * (averageVelocityX - velocityX[player]) / 100;
                    velocityY[player] += bounce * (averageVelocityY - velocityY[player]) / 100;
                    velocityX[other] += bounce * (averageVelocityX - velocityX[other]) / 100;
                    velocityY[other] += bounce * (averageVelocityY - velocityY[other]) / 100;
                    refreshPlayer(player);
                    // A push can create a new overlap with a third player, so both players are
                    // checked again against everyone. This repeats only while contacts keep
                    // occurring.
                    resolveCollisions(player);
                    resolveCollisions(other);
                }
            }
        }
    }

    private void startJump(int player) {
        jumpPlayer = player;
        jumpTimer = 1000;
        jumpBaseY = playerYFixed[jumpPlayer];
        // Unary minus binds before the shift, so this is an upward (negative) speed in fixed
        // point. For example, a random value of 7 gives -(3) << 7 = -384.
        jumpVelocity = -(randomValue(10) / 2) << 7;
    }

    private void applyDamage(int player, int damage) {
        // Maps team 0 to 1 and team 1 to 0.
        int opponentTeam = (getTeam(player) + 1) % 2;
        int opponentsDown = 1;
        for (int slot = 0; slot < 4 && opponentsDown != 0; slot++) {
            if (isAlive(4 * opponentTeam + slot)) {
                opponentsDown = 0;
            }
        }
        SoundManager.playHit();
        // Health drops only while the victim's opponents still have someone standing, the victim
        // is on screen, play is regular (state 0) and no round result exists. Otherwise the hit
        // still stuns and clears input but costs nothing.
        if (opponentsDown == 0 && isInView(player) && gameStage == 0 && roundResult == 0) {
            health[player] -= damage;
        }
        holdGuardTimer[player] = 0;
        clearInput(player);
        if (health[player] <= 0) {
            health[player] = 0;
            // The knockout marker sits at the horizontal middle of the sprite, 10/8 of its height
            // below its top.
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

    /**
     * A speed boost adds 50% horizontally but only 30% vertically. For example, direction 2
     * boosted gives 150 * 614 / 100 = 921.
     */
    private int getVelocityX(int direction, int player) {
        int speed = 100;
        if (speedBoostTimer[player] > 0) {
            speed += 50;
        }
        return speed * directionX(direction) / 100;
    }

    private int getVelocityY(int direction, int player) {
        int speed = 100;
        if (speedBoostTimer[player] > 0) {
            speed += 30;
        }
        return speed * directionY(direction) / 100;
    }

    /**
     * Horizontal component of one of eight directions (0 = up, clockwise), scaled to 60%.
     */
    private int directionX(int direction) {
        int value = 0;
        switch (direction) {
            case 0:
                value = 0;
                break;
            case 1:
                // 724 is about 1024 divided by the square root of 2, so diagonal moves have the
                // same length as straight ones. After the 60% scale, 1024 becomes 614 and 724
                // becomes 434. Unknown directions give 0.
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
    private int directionY(int direction) {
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
        // True when the rectangle overlaps the playing field, which is 176 wide and fieldHeight
        // tall.
        return x + width > 0 && x < 176 && y + height > 0 && y < fieldHeight;
    }

    private boolean isInView(int player) {
        int drawX = getDrawX(player);
        int drawY = getDrawY(player);
        // The window runs from -6 to 164 across and -38 to 132 down, relative to the camera, with
        // the bounds excluded.
        int minX = -6;
        int maxX = minX + 170;
        int minY = -38;
        int maxY = minY + 170;
        int relativeX = drawX - getCameraX();
        int relativeY = drawY - getCameraY();
        return relativeX > minX && relativeX < maxX && relativeY > minY && relativeY < maxY;
    }

    private int getPlayerX(int player) {
        // The shift drops the 7 fraction bits and rounds toward negative infinity. For example,
        // 1000 >> 7 = 7 and -1 >> 7 = -1.
        return playerXFixed[player] >> 7;
    }

    private int getPlayerY(int player) {
        return playerYFixed[player] >> 7;
    }

    private int getCameraX() {
        return cameraX >> 7;
    }

    private int getCameraY() {
        return cameraY >> 7;
    }

    private int getItemX() {
        return itemX >> 7;
    }

    private int getItemY() {
        return itemY >> 7;
    }

    private int getItemCenterX() {
        return (itemX >> 7) + itemWidth / 2;
    }

    private int getItemCenterY() {
        return (itemY >> 7) + itemHeight / 2;
    }

    private int getScaledX() {
        // Multiplying before dividing keeps precision. For example, 3 * 100 / 4 = 75. A zero
        // denominator throws.
        return scaleNumerator * baseX / scaleDenominator;
    }

    private int getScaledY() {
        return scaleNumerator * baseY / scaleDenominator;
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
        // The bar is centered: 88 wide and 8 high at x 44, y 189. A fill of 50% is 44 pixels.
        int barX = (176 - barWidth) / 2;
        int barY = 197 - barHeight;
        int fillWidth = progressPercent * barWidth / 100;
        clipFullScreen(graphics);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(barX, barY, fillWidth, barHeight);
        // The outline is drawn after the fill so it stays visible over it.
        graphics.drawRect(barX, barY, barWidth, barHeight);
    }

    /**
     * Switches to the given match state and resets the per-state counters.
     */
    public void setMatchState(int state) {
        stateCounter = 0;
        dialogFlag = false;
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
            SoundManager.resetSound();
        }

        // The cup result is saved before gameStage changes. A failure to save is ignored and the
        // state change still goes ahead.
        if (gameMode == 0 && state == 5 && (bonusFlag || awayWinFlag)) {
            try {
                // 1000 is always added, plus 500 more when no player of team 1 is still standing.
                finalScore = baseScore + winBonus + hitScore + timeBonus + 1000;
                if (countAlive(1) == 0) {
                    finalScore += 500;
                }

                saveGame("CupSave", bonusFlag);
            } catch (Exception ex) {
            }
        }

        m_stageFrameCount = 0;
        gameStage = state;
        int score = computeScore();
        // A high score is recorded only for cup mode (gameMode 0) on reaching state 5 after a win.
        if (gameMode == 0 && gameStage == 5 && (bonusFlag || awayWinFlag)
                && MenuScreen.soundSetting.isHighScore(0, score)) {
            MenuScreen.soundSetting.addScore(0, "", score);
            newHighScore = true;
        } else {
            newHighScore = false;
        }

        // Held-key counts restart with every state, so a key held across a change is counted from
        // zero.
        for (int i = 0; i < 8; ++i) {
            keyHoldTicks[i] = 0;
        }
    }

    private boolean isInputBlocked() {
        // Input is accepted only in states 0 and 2 and only while no round result is set.
        return roundResult != 0 || gameStage != 2 && gameStage != 0;
    }

    /**
     * Function called when key is pressed.
     * Key codes are the digit characters; game actions: 1 up, 2 left, 5 right, 6 down, 8 fire.
     */
    public synchronized void onKeyPressed(int keyCode, int gameAction) {
        int dialogHandled = 0;
        // Key codes 48 to 57 are the characters 0 to 9. In a dialog, key 2 or up scrolls up. Any
        // other key except 0 scrolls down while possible. Key 0, or a key that cannot scroll,
        // falls through to normal handling.
        if (dialogFlag) {
            dialogHandled = 1;
            if (keyCode == 48) {
                dialogHandled = 0;
            } else if (keyCode != 50 && gameAction != 1) {
                if (canScrollDown()) {
                    cursorDir = 1;
                } else {
                    dialogHandled = 0;
                }
            } else {
                cursorDir = -1;
            }
        }

        if (dialogHandled == 0) {
            if (choice == 8) {
                terminated = true;
                cancelled = false;
                SoundManager.stopSound();
            } else if (choice == 6) {
                changeScreen(0);
            } else if (choice == 5) {
                if (gameMode == 0) {
                    changeScreen(6);
                } else {
                    changeScreen(0);
                }
            } else if (choice == 7) {
                if (gameMode == 0 && bonusFlag) {
                    if (cupRound == 6) {
                        changeScreen(8);
                    } else {
                        changeScreen(6);
                    }
                } else {
                    terminated = true;
                    cancelled = false;
                    SoundManager.stopSound();
                }
            } else if (choice == 6) {
                if (tallyScore == 1000 * cupRound) {
                    changeScreen(0);
                }
            } else if (choice == 0) {
                // In states 3 and 6 a key is taken only after the counter passes 2000. In states 4
                // and 5 it is taken only after 3000.
                if (gameStage == 3 && m_stageFrameCount > 2000) {
                    SoundManager.playWhistle();
                    setMatchState(0);
                } else if (gameStage == 6 && m_stageFrameCount > 2000) {
                    advanceScreen();
                } else if (gameStage != 4 && gameStage != 5 || m_stageFrameCount <= 3000) {
                    // A finished round waits past 3000 before resetting, passing 1 to resetGame
                    // only when roundResult is 1.
                    if (roundResult != 0 && m_stageFrameCount > 3000) {
                        setMatchState(3);
                        if (roundResult == 1) {
                            resetGame(1);
                        } else {
                            resetGame(0);
                        }
                    } else if (gameStage == 2) {
                        if (duelPhase == 0 && duelTimer > 2000) {
                            duelPhase = 1;
                            duelTimer = 0;
                        } else if (duelPhase == 1) {
                            // Left restarts the duel charge. Fire is held only while the charge is
                            // still 0.
                            if (keyCode == 52 || gameAction == 2) {
                                duelCharge[playerAffectedIndex] = 0;
                                duelLeftHeld[playerAffectedIndex] = true;
                            }

                            if (duelCharge[playerAffectedIndex] == 0 && (keyCode == 53 || gameAction == 8)) {
                                duelFireHeld[playerAffectedIndex] = true;
                            }
                        } else if (duelPhase == 2 && duelTimer >= 2000) {
                            // After the duel, state 6 starts with a jump if a selectable player
                            // exists. Otherwise the round resets, judged on whether duelPlayers[1]
                            // is still standing.
                            if (findSelectableIndex() != -1) {
                                startJump(findSelectableIndex());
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
                        if (keyCode == 53 || gameAction == 8) {
                            // Fire starts charging a throw when the controlled player holds the
                            // ball. Otherwise it is an attack.
                            if (ballInPlay && playerAffectedIndex == ballHolder) {
                                chargeTime = 0;
                                throwState[playerAffectedIndex] = 1;
                            } else {
                                attackPressed[playerAffectedIndex] = true;
                            }
                        }

                        if (keyCode == 50 || gameAction == 1) {
                            upPressed[playerAffectedIndex] = true;
                        }

                        if (keyCode == 56 || gameAction == 6) {
                            downPressed[playerAffectedIndex] = true;
                        }

                        if (keyCode == 54 || gameAction == 5) {
                            rightPressed[playerAffectedIndex] = true;
                        }

                        if (keyCode == 52 || gameAction == 2) {
                            leftPressed[playerAffectedIndex] = true;
                        }

                        // Keys 1, 3, 7 and 9 are diagonals with no game action equivalent.
                        if (keyCode == 49) {
                            upLeftPressed[playerAffectedIndex] = true;
                        }

                        if (keyCode == 51) {
                            upRightPressed[playerAffectedIndex] = true;
                        }

                        if (keyCode == 55) {
                            downLeftPressed[playerAffectedIndex] = true;
                        }

                        if (keyCode == 57) {
                            downRightPressed[playerAffectedIndex] = true;
                        }

                        keyInput = true;
                    }
                } else if (gameStage == 5) {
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
        if (choice == 0) {
            // During duel phase 1 only left and fire releases matter, and movement flags stay
            // untouched.
            if (gameStage == 2 && duelPhase == 1) {
                if (keyCode == 52 || gameAction == 2) {
                    duelLeftHeld[playerAffectedIndex] = false;
                }

                if (keyCode == 53 || gameAction == 8) {
                    duelFireHeld[playerAffectedIndex] = false;
                }
            } else {
                if (keyCode == 53 || gameAction == 8) {
                    // Releasing fire throws only if a throw was being charged.
                    if (throwState[playerAffectedIndex] != 0) {
                        throwState[playerAffectedIndex] = 2;
                    }

                    attackPressed[playerAffectedIndex] = false;
                }
                if (keyCode == 48) {
                    zeroKeyReleased = true;
                }
                if (keyCode == 50 || gameAction == 1) {
                    upPressed[playerAffectedIndex] = false;
                }

                if (keyCode == 56 || gameAction == 6) {
                    downPressed[playerAffectedIndex] = false;
                }

                if (keyCode == 54 || gameAction == 5) {
                    rightPressed[playerAffectedIndex] = false;
                }

                if (keyCode == 52 || gameAction == 2) {
                    leftPressed[playerAffectedIndex] = false;
                }

                if (keyCode == 49) {
                    upLeftPressed[playerAffectedIndex] = false;
                }

                if (keyCode == 51) {
                    upRightPressed[playerAffectedIndex] = false;
                }

                if (keyCode == 55) {
                    downLeftPressed[playerAffectedIndex] = false;
                }

                if (keyCode == 57) {
                    downRightPressed[playerAffectedIndex] = false;
                }
            }
        }
    }

    /**
     * Clip the full screen
     */
    public void clipFullScreen(Graphics ts) {
        // The screen is 176 by 208. The field is the top fieldHeight rows and the rest lies below
        // it.
        ts.setClip(0, 0, 176, 208);
    }

    /**
     * Clip the upper area
     */
    public void clipTopArea(Graphics ts) {
        ts.setClip(0, 0, 176, fieldHeight);
    }

    /**
     * Clip the lower area
     */
    public void clipBottomArea(Graphics ts) {
        ts.setClip(0, fieldHeight, 176, 208 - fieldHeight);
    }
}
